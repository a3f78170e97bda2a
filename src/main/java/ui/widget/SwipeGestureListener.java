/*
 * Marks swipes on a SwipeView: each touch start clears owner.swiped, and a fling sets it when it
 * is long and slow enough.
 */
package ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
  public final SwipeView owner;

  public SwipeGestureListener(SwipeView owner) {

    this.owner = owner;
  }

  @Override
  public final boolean onDown(MotionEvent event) {
    // Returning true keeps the detector tracking this touch, so onFling can fire later.
    owner.swiped = false;
    return true;
  }

  @Override
  public final boolean onFling(MotionEvent event1, MotionEvent event2, float vX, float vY) {

    // A long horizontal move below the velocity limit counts as a swipe
    if (Math.abs(event1.getX() - event2.getX()) > owner.minSwipeDistance && vX < owner.maxSwipeVelocity) {
      owner.swiped = true;
    }
    // The base implementation returns false, so the fling is not consumed.
    return super.onFling(event1, event2, vX,vY);
  }
}
