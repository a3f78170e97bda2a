/*
 * Click listener that only logs "Next" under the PlayFragment tag.
 */
package app.files;

import android.util.Log;
import android.view.View;

public final class NextClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		Log.d("PlayFragment", "Next");
	}
}
