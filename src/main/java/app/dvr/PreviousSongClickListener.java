/*
 * Click handler that only shows a long toast announcing the previous song; it starts no playback
 * itself.
 */
package app.dvr;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class PreviousSongClickListener implements View.OnClickListener
{
	public final Context context;
	
	public PreviousSongClickListener(Context ctx)
	{
		context = ctx;
	}

	@Override
	public final void onClick(View view)
	{
		Toast.makeText(context, "Playing previous song.", Toast.LENGTH_LONG).show();
	}
}
