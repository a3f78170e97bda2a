/*
 * Downloads the APK named by args[0] to updateInfo.filePath on a background thread, moving the
 * shared progress dialog as bytes arrive. Afterwards it dismisses the dialog. On success it asks
 * UpdateClient to open the installer; on any exception it posts code 3 to AppUpdater's handler.
 */
package update;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DownloadTask implements Runnable {

	public final AppUpdater manager;

	public final String[] args;

	public final ProgressDialog progressDialog;

	public DownloadTask(final AppUpdater manager, final String[] args,
			final ProgressDialog progressDialog) {
		this.manager = manager;
		this.args = args;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		final String downloadUrl = this.args[0];
		UpdateClient client = this.manager.client;
		final String saveTo = this.manager.updateInfo.filePath;


		boolean status = false;
		client.progressDialog = this.progressDialog;
		InputStream input = null;
		OutputStream output = null;
		try {
			int count;
			URL url = new URL(downloadUrl);
			String directory  = Environment.getExternalStorageDirectory()
					+ "/Download/";
			
			// Creates the Download folder that fetchUpdateInfo builds filePath in, and removes any
			// earlier file at that path.
			new File(directory).mkdirs();
			File file = new File(saveTo);
			if(file.exists()){
				file.delete();
			}

			URLConnection connection = url.openConnection();
			connection.connect();
			// This connection only supplies the length, which is -1 when the server sends none;
			// the data itself is read through a second stream from openStream.
			int lenghtOfFile = connection.getContentLength();
			Log.d("APP-UPDATER", "Length of file: " + lenghtOfFile);

			if(client.progressDialog != null) {
				client.progressDialog.setProgressNumberFormat(client.formatSize(lenghtOfFile));
				// The maximum is the length in its largest 1024 unit, so a 3,000,000-byte file
				// gives max 2 and the format '%1d/%2d MB'.
				client.progressDialog.setMax(client.progressValue(lenghtOfFile));
			}

			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(file);

			byte data[] = new byte[1024];

			long total = 0;

			while ((count = input.read(data)) != -1) {
				total += count;

                // Scales bytes read to that maximum: after 1,500,000 of 3,000,000 bytes progress
                // is 1; an unknown length keeps it at 0.
                int progress = lenghtOfFile > 0 ? (int) (total * client.progressValue(lenghtOfFile) / lenghtOfFile) : 0;

				if(client.progressDialog != null) {
					client.progressDialog.setProgress(progress);
				}

				output.write(data, 0, count);
			}

			output.flush();

			output.close();
			input.close();
			
			status = true;

		} catch (Exception localException) {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception e) {
			}
		}

		this.manager.pd.dismiss();

		if(status) {
			System.err.println(this.manager.updateInfo.filePath);
			this.manager.client.installApk(this.manager.updateInfo.filePath);
		} else {
			Log.d("XUpdateManager", "Failed to download update!");
			this.manager.handler.sendEmptyMessage(3);
		}
	}

}
