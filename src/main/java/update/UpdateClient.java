/*
 * Talks to the update server and to the system installer. fetchUpdateInfo makes a GET request and
 * parses the JSON reply into an UpdateInfo holding the version, package URL, local file path and a
 * changelog for the device locale; it returns null on any failure. formatSize and progressValue
 * feed DownloadTask's progress dialog, and DownloadTask sets progressDialog before it downloads.
 * installApk opens the installer for the downloaded file.
 */
package update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import provider.UriProvider;

public final class UpdateClient {
	public Context context;
	public ProgressDialog progressDialog;
	
	public UpdateClient(Context context) {
		this.context = context;
	}
	
	/**
	 * This is a non-static inner class, so instances are made through an UpdateClient; filePath is
	 * derived locally, not sent by the server.
	 */
	public final class UpdateInfo {
		public String version;
		public String packageUrl;
		public String filePath;
		public String changelog;
	}
	
	public final UpdateInfo fetchUpdateInfo(String applicationId, String currentVersion) {
		// The server base comes from the update.server system property, with a built-in default;
		// the app id goes in the path and the current version in the query.
		String resultUrl = System.getProperty("update.server", "https://updates.example") + "/api/update/app/" + applicationId + "?ver=" + currentVersion;
		InputStream stream = null;
		HttpURLConnection urlConnection = null;
		ByteArrayOutputStream baos = null;
		
		try {
			URL url = new URL(resultUrl);
			urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	return null;
            }
        
            // retrieve the response from server
            stream = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[1024];
            int len = 0;
            baos = new ByteArrayOutputStream();
            while ( (len = stream.read(buffer)) != -1) {
            	if (len > 0)  {
            		baos.write(buffer, 0, len);
                    buffer = new byte[1024];
            	}
            }
		} catch (SocketTimeoutException localSocketTimeoutException) {
			// A timeout discards any partial body so the method returns null; other exceptions
			// keep whatever was read, and baos stays null if it was never created.
			baos = null;
		}  catch (Exception localException) {
		} finally {
			if (stream != null) {
				try { 
					stream.close(); 
				} catch (Exception e) {
        		}
			}
			if (urlConnection != null) {
				try { 
					urlConnection.disconnect(); 
					} catch (Exception e) {
	        		}
			}
		}
		
		if (baos == null) return null;

		String dataStr = baos.toString();
		
		try {
			// Expects an object under 'update'; version, time and package are required, so a
			// missing one throws JSONException and null is returned.
			JSONObject jsonObj = new JSONObject(dataStr).getJSONObject("update");
			UpdateInfo ui = new UpdateInfo();
			
			ui.version = jsonObj.getString("version");
            jsonObj.getString("time");
            ui.packageUrl = jsonObj.getString("package");
            
            JSONObject recentChanges = jsonObj.optJSONObject("recentChanges");
            if (recentChanges != null) {
            	Context ctx = this.context;
            	String language;
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            		// The locale key is the locale's toString, e.g. en_US; on Android N and later
            		// it is cut to five characters, so a form such as en_US_#Latn still matches
            		// en_US.
            		language = ctx.getResources().getConfiguration().getLocales().get(0).toString();
            	} else {
            		language = ctx.getResources().getConfiguration().locale.toString();
            	}
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (language.length() > 5)) {
            		language = language.substring(0, 5);
            	}
            	if (recentChanges.has(language)) {
            		JSONArray jsonArr = recentChanges.getJSONArray(language);
            		
            		if (jsonArr != null) {
            			// Joins the trimmed lines with the platform line separator, with none
            			// after the last; changelog stays null when no entry matches the locale.
            			StringBuilder changelog = new StringBuilder();
            			for (int i = 0; i < jsonArr.length(); i++) {
            				changelog.append(jsonArr.getString(i).trim());
            				if (i != jsonArr.length() - 1) {
            					changelog.append(System.getProperty("line.separator"));	
            				}
            			}
            			
            			ui.changelog = changelog.toString();
            		}
            	}
            }
            
            String fileName = "xapp-" + applicationId + ".apk";
            // The APK always goes to Download/xapp-<applicationId>.apk on external storage, so
            // each app id reuses one file.
            ui.filePath = Environment.getExternalStorageDirectory() + "/Download/" + fileName;
            
			Log.d("APP-UPDATER", "update version: " + ui.version);
			return ui;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	// Builds the progress number format pattern, suffixed with the size unit
	public final String formatSize(long size) {
	    if (size <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return "%1d/%2d " + units[digitGroups];
	}

	/**
	 * Truncates value to whole units of its largest power of 1024: 3,000,000 becomes 2, in MB;
	 * used as the progress maximum.
	 */
	public final int progressValue(long value) {
	    if (value <= 0) return 0;
	    int digitGroups = (int) (Math.log10(value)/Math.log10(1024));
	    return (int) (value/Math.pow(1024, digitGroups));
	}
	
	/**
	 * Returns true once the install intent is started; on Android O and later it returns false and
	 * shows nothing when the app may not request package installs.
	 */
	public final boolean installApk(String apkPath) {		
		boolean canRequestPackageInstalls = false;
		
		boolean deviceIsOreoPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		if (deviceIsOreoPlus) {
			PackageManager packageManageer = context.getPackageManager();
			canRequestPackageInstalls = packageManageer.canRequestPackageInstalls();
		}
		
		if (canRequestPackageInstalls || !deviceIsOreoPlus) {
			Intent promptInstall = new Intent(Intent.ACTION_VIEW);
			File apkFile = new File(apkPath);
			
			Uri apkUri;
			final boolean deviceHasNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
			if(deviceHasNougat) {
				// Android N and later need a content URI shared through the app's provider
		        final String inContractAuthority = context.getPackageName() + ".appupdate";
		        apkUri = UriProvider.forAuthority(this.context, inContractAuthority).getUriForFile(apkFile);
		        
		        promptInstall.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    } 
			else {
				apkUri = Uri.fromFile(apkFile);
		    }
			
			Log.w("APP-UPDATER", "apkUri: " + apkUri.toString());
			
			promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
			// Needed to start an activity from a context that may not be an activity.
			promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(promptInstall);
			return true;
		}
		else {
			Log.w("APP-UPDATER", "canRequestPackageInstalls = false :(");
			return false;
		}
	}
}
