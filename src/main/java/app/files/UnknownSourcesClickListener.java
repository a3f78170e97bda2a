/*
 * Dialog button listener that opens the system setting for letting this app install from unknown
 * sources, addressed by a "package:" URI built from the package name. It starts that screen for a
 * result, then dismisses the dialog.
 */
package app.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import util.LogBuilder;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {

	public final Activity activity;

	public UnknownSourcesClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Uri packageUri = Uri.parse(LogBuilder.start("package:")
				.append(activity.getPackageName()).toString());
		final Intent intent = new Intent(
				android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				packageUri);
		activity.startActivityForResult(intent, 2086);
		dialog.dismiss();
	}

}
