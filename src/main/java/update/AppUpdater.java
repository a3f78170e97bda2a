/*
 * Coordinates an in-app update. The constructor reads the package name, the installed version name
 * and a stored last-update time. UpdateTask fills updateInfo and posts a result code to handler,
 * which runs on the thread whose Looper was current when this object was built, so dialogs and
 * toasts appear there. Code 0 opens the offer dialog. Its confirm button calls startDownload,
 * which shows a progress dialog and starts a DownloadTask thread. updateInfo must be set before
 * either step, since both read it.
 */
package update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;

import display.DeviceState;

public final class AppUpdater {
	public Context context;
	public UpdateClient client;
	public UpdateClient.UpdateInfo updateInfo;
	public String platformCode = "1002";

	/**
	 * prefs and lastUpdate are static, so constructing another instance replaces the values every
	 * instance sees.
	 */
	public String packageName, versionName;
	public static long lastUpdate;
	public static SharedPreferences prefs;
	
	/**
	 * When false, the already-latest and check-failed outcomes raise no toast.
	 */
	public boolean showResultToast = false;
	/**
	 * When true, the offer dialog has no confirm button, so it can only be dismissed.
	 */
	public boolean hideConfirm = false;
	public ProgressDialog pd;

	public AppUpdater(Context context, boolean hideConfirm) {
		this.context = context;
		this.client = new UpdateClient(this.context);
		
		this.packageName = this.context.getPackageName();

		// The file name is the package name plus a fixed suffix; lastUpdate falls back to 0 when
		// nothing was stored.
		prefs = this.context.getSharedPreferences(
				this.packageName + "_XUpdateManager", Context.MODE_PRIVATE);
		lastUpdate = prefs.getLong("xiot_app_last_update", 0);

		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					this.packageName, 0);
			this.versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		platformCode = "1101";

		this.hideConfirm = hideConfirm;
	}

	// Message codes: 0 update available, 2 already latest, 3 download failed, 4 check failed
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Worker threads post codes here rather than touching the UI themselves; code 3 always
		// shows a toast, codes 2 and 4 only with showResultToast, and any other code does nothing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				showUpdateDialog();
			}
				break;
			case 3: {
				Toast.makeText(context, getStringResource("update_download_fail"), Toast.LENGTH_SHORT).show();
			}
				break;
			case 2: {
				if (showResultToast)
					Toast.makeText(context, getStringResource("update_already_latest"), Toast.LENGTH_SHORT).show();
			}
				break;
			case 4: {
				if (showResultToast)
					Toast.makeText(context, getStringResource("update_check_fail"), Toast.LENGTH_SHORT).show();
			}
		}
		}
	};

	/**
	 * Resolves a string resource by name at run time; an unknown name gives id 0, getString then
	 * throws, and the name itself is returned as the text.
	 */
	public final String getStringResource(String name) {
		Context ctx = this.context;
		try {
			String packageName = ctx.getPackageName();
			int resId = ctx.getResources().getIdentifier(name, "string",
					packageName);
			return ctx.getString(resId);
		} catch (Exception e) {
			return name;
		}
	}
	
	/**
	 * Needs manager.updateInfo to be set. The dialog is stored in manager.pd because DownloadTask
	 * dismisses it through that field; it cannot be cancelled and keeps the screen on during the
	 * download.
	 */
	public static void startDownload(AppUpdater manager) {
		manager.pd = new ProgressDialog(manager.context);
		manager.pd.setTitle(R.string.update_downloading);
		
		manager.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		manager.pd.setCancelable(false);

		Window window = manager.pd.getWindow();
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		manager.pd.show();
		String[] args = { manager.updateInfo.packageUrl };
		new Thread(new DownloadTask(manager, args, manager.pd)).start();
	}
	
	public int updateMode = 1;

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getStringResource("update_title"));
		builder.setMessage(getStringResource("update_info"));

		String updateDescription = getDescription(context, updateInfo,
				updateMode);
		// The description replaces the generic message set just above.
		builder.setMessage(updateDescription);

		if (!hideConfirm) {
			builder.setPositiveButton(getStringResource("update_ok"),
					new UpdateConfirmListener(this));
		}

		builder.setNegativeButton(getStringResource("update_cancel"),
				new DismissListener());

		builder.create().show();
	}

	/**
	 * Picks the wording by the value DeviceState.ordinalOf returns for mode: 1 formats with the
	 * version, 2 adds the app label, and 0 uses the changelog when one exists; any other value
	 * yields null.
	 */
	private static String getDescription(Context context,
			UpdateClient.UpdateInfo updateInfo, int mode) {
		switch (DeviceState.ordinalOf(mode)) {
		case 1:
			return String.format(
					context.getResources().getString(
							R.string.update_available_description_snackbar),
					new Object[] { updateInfo.version });
		case 2:
			return String
					.format(context
							.getResources()
							.getString(
									R.string.update_available_description_notification),
							new Object[] {
									updateInfo.version,
									context.getString(context
											.getApplicationInfo().labelRes) });
		case 0:
			String recentChanges = updateInfo.changelog;
			String description = null;
			if ((recentChanges == null) || (TextUtils.isEmpty(recentChanges))) {
				return String
						.format(context
								.getResources()
								.getString(
										R.string.update_available_description_dialog),
								new Object[] {
										updateInfo.version,
										context.getString(context
												.getApplicationInfo().labelRes) });
			}

			// description is still null here, so a non-empty changelog is returned as the text
			// itself.
			recentChanges = TextUtils.isEmpty(description) ? updateInfo.changelog
					: String
							.format(context
									.getResources()
									.getString(
											R.string.update_available_description_dialog_before_recent_changes),
									new Object[] {
											updateInfo.version,
											updateInfo.changelog });

			return recentChanges;
		}
		return null;
	}
}
