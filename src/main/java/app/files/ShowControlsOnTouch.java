package app.files;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the playback controls for 5000 ms whenever the view is touched.
 */
public final class ShowControlsOnTouch implements View.OnTouchListener {

	public final PlayFragment owner;

	public ShowControlsOnTouch(PlayFragment playFragment) {
		this.owner = playFragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		owner.controller.show(5000);

		// Returns false, so the touch still goes on to other handlers.
		return false;
	}
}
