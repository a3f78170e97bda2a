/*
 * Runnable that shows the LiveFragment's card status. With a card, the text is cleared and hidden;
 * without one, it reads the no-card message in red.
 */
package app.files;

import android.graphics.Color;
import android.view.View;

import com.calrodor.android.apps.xcdvr11.R;

public final class StatusUpdater implements Runnable {

    @Override
    public final void run() {

        if (hasCard) {

            owner.statusText.setText("");
            owner.statusText.setVisibility(View.INVISIBLE);

        } else {

            owner.statusText.setText(R.string.status_no_card);
            owner.statusText.setTextColor(Color.RED);
            // Without showWhenMissing, the text is updated but its visibility is left as it was.
            if (showWhenMissing)
                owner.statusText.setVisibility(View.VISIBLE);

        }

    }

    public final boolean hasCard;
    public final boolean showWhenMissing;
    public final LiveFragment owner;

    public StatusUpdater(LiveFragment owner, boolean hasCard, boolean showWhenMissing) {

        this.owner = owner;
        this.hasCard = hasCard;
        this.showWhenMissing = showWhenMissing;

    }

}
