/*
 * Handles the confirm button: closes the offer dialog, then starts the download for the given
 * AppUpdater, which must already hold updateInfo.
 */
package update;

import android.content.DialogInterface;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
	public final AppUpdater manager;
	
	public UpdateConfirmListener(final AppUpdater manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		AppUpdater.startDownload(this.manager);
	}
}
