/*
 * Click listener that only logs "Prev" under the PlayFragment tag.
 */
package app.files;

import android.util.Log;
import android.view.View;

public final class PrevClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		Log.d("PlayFragment", "Prev");
	}
}
