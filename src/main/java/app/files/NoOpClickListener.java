/*
 * Dialog click listener whose handler ignores the click entirely.
 */
package app.files;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(final DialogInterface dialog, final int which) {}

}
