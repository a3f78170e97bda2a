/*
 * Click handler that only shows a long toast announcing playback; it does not start any audio
 * itself.
 */
package app.dvr;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class PlaySongClickListener implements View.OnClickListener
{
	public final Context context;
	
	public PlaySongClickListener(Context ctx)
	{
		context = ctx;
	}

	@Override
	public final void onClick(View view)
	{
		Toast.makeText(context, "Playing the song.", Toast.LENGTH_LONG).show();
		
	}
}
