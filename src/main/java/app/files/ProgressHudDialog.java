/*
 * Dialog with the ProgressHUD style whose window focus callback has an empty body, so focus
 * changes do nothing here.
 */
package app.files;

import android.app.Dialog;
import android.content.Context;

import com.calrodor.android.apps.xcdvr11.R;

public final class ProgressHudDialog extends Dialog {

	public ProgressHudDialog(final Context context) {
		super(context, R.style.ProgressHUD);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {

	}

}
