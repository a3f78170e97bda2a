/*
 * Runs when the card-format wait ends. If the holder has a listener, it casts it to
 * FormatCardClickListener.DialogListenerImpl and dismisses the progress dialog held by that
 * listener's fragment. It then asks the shared camera to refresh its device.
 */
package com.calrodor.android.apps.xcdvr2;

import android.app.ProgressDialog;

public final class ClearCacheRunnable implements Runnable {
	public final SettingsFragment2.DialogHolder holder;

	public ClearCacheRunnable(SettingsFragment2.DialogHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		SettingsFragment2.DialogHolder.DialogListener dialogListener = this.holder.listener;
		if (dialogListener != null) {
			ProgressDialog progressDialog = ((FormatCardClickListener.DialogListenerImpl) dialogListener).owner().fragment.progressDialog;

			if (progressDialog != null)
				progressDialog.dismiss();
		}
		SettingsFragment2.camera.refreshDevice();
		
	}
}
