/*
 * Click handler whose onClick does nothing at all.
 */
package app.dvr;

import android.view.View;

public final class BlankClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view)
	{
			
	}
}
