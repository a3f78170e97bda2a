/*
 * Shows a playback control bar with play/pause, optional rewind, fast-forward, previous and next
 * buttons, a seek bar and elapsed and total time labels, and drives a ControlListener player
 * through it. setAnchorView must run first: it inflates the layout and finds the buttons, and
 * show() does nothing until an anchor exists. User input and key events call show(), which adds
 * the bar to the anchor and restarts its timeout. ControllerHandler refreshes progress about once
 * a second while the player plays, and hides the bar when the FADE_OUT message arrives.
 */
package dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr11.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import app.files.XMediaPlayer;

/**
 * Playback control bar. show() attaches it to the anchor, and a delayed FADE_OUT message removes
 * it. updateButtonStates casts mediaPlayer to XMediaPlayer to read its play state, so any other
 * ControlListener fails there.
 */
public final class MediaController2 extends FrameLayout {

    /**
     * Milliseconds the bar stays visible after each interaction before FADE_OUT hides it.
     */
    private static final int sDefaultTimeout = 5000;
    /**
     * Message codes for ControllerHandler: FADE_OUT hides the bar, and SHOW_PROGRESS refreshes the
     * seek bar and time labels.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    public StringBuilder formatBuilder;
    public Formatter formatter;
    public ImageButton playPauseButton;
    public ImageButton fullscreenButton;
    public ImageButton ffwdButton;
    public ImageButton rewButton;
    public ImageButton nextButton;
    public ImageButton prevButton;
    public SeekBar progressBar;
    public TextView timeText;
    public TextView currentTimeText;
    /**
     * True while the user drags the seek bar; updateProgress and the periodic refresh skip their
     * work so they do not move the thumb under the finger.
     */
    public boolean dragging;
    public boolean showRewFfwd;
    /**
     * Read only in initControllerView, so it must be set before setAnchorView; when false, the
     * next and previous buttons are hidden.
     */
    public boolean nextPrevVisible;
    public Context context;
    public ViewGroup anchor;
    public View rootView;
    /**
     * Tracks whether this view is currently a child of anchor, so show() adds it only once and the
     * progress loop stops once it is hidden.
     */
    public boolean attached;
    public View.OnClickListener nextListener;

    /**
     * The buttons are null until setAnchorView runs, so calling this earlier does nothing. It
     * replaces ffwdListener and rewindListener on those buttons, and a later updateNextPrevButtons
     * puts nextListener and prevListener back on next and previous.
     */
    public void setActionListener(View.OnClickListener actionListener) {
        if (nextButton != null)
            nextButton.setOnClickListener(actionListener);

        if (prevButton != null)
            prevButton.setOnClickListener(actionListener);

        if (ffwdButton != null)
            ffwdButton.setOnClickListener(actionListener);

        if (rewButton != null)
            rewButton.setOnClickListener(actionListener);
    }

    public View.OnClickListener prevListener;

    public ControlListener mediaPlayer;

    /**
     * Built with the no-argument Handler constructor, so the controller must be created on a
     * thread with a Looper, normally the UI thread.
     */
    public ControllerHandler handler = new ControllerHandler(this);

    public View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    public OnClickListener fullscreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            show(sDefaultTimeout);
        }
    };

    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the bar visible for the whole drag; onStopTrackingTouch
            // restores the normal timeout.
            show(3600000);
            dragging = true;
            // Stops the periodic refresh so it cannot overwrite the thumb position while dragging;
            // onStopTrackingTouch restarts it.
            handler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mediaPlayer == null) {
                return;
            }

            // Only user drags seek, so the setProgress calls in updateProgress do not trigger
            // seeks of their own.
            if (!fromuser) {
                return;
            }

            // The bar runs 0..1000, so progress is a per-mille of the duration: with 120000 ms and
            // progress 250 the target is 30000 ms. The long product avoids int overflow for
            // durations above about 2.1 million ms.
            long newposition = ((long) mediaPlayer.getDuration() * progress) / 1000L;
            mediaPlayer.seekTo((int) newposition);
            if (currentTimeText != null)
                currentTimeText.setText(stringForTime((int) newposition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            updateProgress();
            updatePlayPauseButton();
            show(sDefaultTimeout);
            // Restarts the once-a-second refresh that onStartTrackingTouch removed.
            handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("VideoControllerView", "Fast Rewind");
            if (mediaPlayer == null) {
                return;
            }

            // Rewind steps back 5 s and fast-forward below steps ahead 15 s from the current
            // position; the result goes to seekTo unclamped.
            int pos = mediaPlayer.getPosition();
            pos -= 5000; // milliseconds
            mediaPlayer.seekTo(pos);
            updateProgress();

            show(sDefaultTimeout);
        }
    };

    public View.OnClickListener ffwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("VideoControllerView", "Fast Forward");
            if (mediaPlayer == null) {
                return;
            }

            int pos = mediaPlayer.getPosition();
            pos += 15000; // milliseconds
            mediaPlayer.seekTo(pos);
            updateProgress();

            show(sDefaultTimeout);
        }
    };

    /**
     * useFastForward sets whether the rewind and fast-forward buttons are visible once
     * initControllerView runs.
     */
    public MediaController2(Context context, boolean useFastForward) {
        super(context);
        this.context = context;
        this.showRewFfwd = useFastForward;
        Log.i("VideoControllerView", "VideoControllerView");
    }

    @Override
    public void onFinishInflate() {
        // rootView is null unless setAnchorView has already inflated the layout, so an instance
        // built in code does nothing here.
        if (rootView != null) {
            initControllerView(rootView);
        }
        super.onFinishInflate();
    }

    public void setAnchorView(ViewGroup anchorView) {
        anchor = anchorView;
        android.widget.FrameLayout.LayoutParams frameparams =
                new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Clears any layout from an earlier call, so repeated calls do not stack copies of the
        // bar.
        removeAllViews();
        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and then added with MATCH_PARENT params, so the
        // bar fills this FrameLayout.
        rootView = layoutinflater.inflate(R.layout.media_controller, null);
        initControllerView(rootView);
        addView(rootView, frameparams);
    }

    /**
     * Refreshes the play/pause icon and the fullscreen icon straight away; both do nothing until
     * setAnchorView has set rootView.
     */
    public void setMediaPlayer(ControlListener player) {
        mediaPlayer = player;
        updatePlayPauseButton();
        updateFullscreenButton();
    }

    /**
     * Looks up each control by id and skips any the layout lacks, so every later user of these
     * fields checks for null.
     */
    public void initControllerView(View v) {
        playPauseButton = (ImageButton) v.findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(pauseListener);
        }
        fullscreenButton = (ImageButton) v.findViewById(R.id.fullscreen);
        if (fullscreenButton != null) {
            fullscreenButton.requestFocus();
            fullscreenButton.setOnClickListener(fullscreenListener);
        }
        ffwdButton = (ImageButton) v.findViewById(R.id.ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(ffwdListener);
            ffwdButton.setVisibility(showRewFfwd ? View.VISIBLE : View.GONE);
        }
        rewButton = (ImageButton) v.findViewById(R.id.rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(rewindListener);
            rewButton.setVisibility(showRewFfwd ? View.VISIBLE : View.GONE);
        }
        nextButton = (ImageButton) v.findViewById(R.id.next);
        // Next and previous are only ever hidden here; when nextPrevVisible is true they keep the
        // visibility given in the layout.
        if (nextButton != null && !nextPrevVisible) {
            nextButton.setVisibility(View.GONE);
        }
        prevButton = (ImageButton) v.findViewById(R.id.prev);
        if (prevButton != null && !nextPrevVisible) {
            prevButton.setVisibility(View.GONE);
        }
        progressBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekListener);
            // 1000 steps matches the per-mille arithmetic in onProgressChanged and updateProgress.
            progressBar.setMax(1000);
            // Passing true installs a touch listener that returns false, so touches reach the seek
            // bar.
            setProgressEnable(true);
        }
        timeText = (TextView) v.findViewById(R.id.time);
        currentTimeText = (TextView) v.findViewById(R.id.time_current);
        // stringForTime depends on this builder and formatter, so it fails if called before
        // initControllerView.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        updateNextPrevButtons();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
        if (ffwdButton != null) {
            ffwdButton.setEnabled(enabled);
        }
        if (rewButton != null) {
            rewButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            // Next and previous stay disabled while no listener is set, even when the whole bar is
            // enabled.
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (prevButton != null) {
            prevButton.setEnabled(enabled && prevListener != null);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        // Runs after the per-button enables so it can switch play/pause back off when the player
        // cannot pause or resume.
        updateButtonStates();
        super.setEnabled(enabled);
    }

    public void updateButtonStates() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (playPauseButton != null) {
                // state 1 means the player cannot be paused or resumed
                boolean canPlayPause = ((XMediaPlayer) mediaPlayer).playState != 1;
                if (!canPlayPause)
                    playPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    public void updateNextPrevButtons() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            prevButton.setEnabled(prevListener != null);
        }
    }

    /**
     * Formats milliseconds as m:ss with two-digit minutes, adding hours only when needed: 65000
     * gives "01:05" and 3725000 gives "1:02:05".
     */
    public String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The formatter appends to formatBuilder, so clearing it first stops each result from
        // containing the earlier ones.
        formatBuilder.setLength(0);
        return hours > 0 ?
                formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    public int updateProgress() {
        // Returns 0 without touching the UI when no player is set or a drag is in progress.
        if (mediaPlayer == null || dragging) {
            return 0;
        }

        int startTime = mediaPlayer.getPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // A duration of 0 or less leaves the thumb where it is, which avoids dividing by
                // zero. For example, 30000 of 120000 ms gives 250.
                long pos = 1000L * startTime / duration;
                progressBar.setProgress((int) pos);
            }
            progressBar.setSecondaryProgress(0);
        }
        if (timeText != null)
            timeText.setText(stringForTime(duration));

        if (currentTimeText != null)
            currentTimeText.setText(stringForTime(startTime));

        // Returns the position so ControllerHandler can time the next refresh to the next whole
        // second.
        return startTime;
    }

    public void show(int timeout) {
        // Attaches only once; later calls just refresh the icons and restart the timers.
        if (!attached && anchor != null) {
            updateProgress();
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }
            updateButtonStates();
            android.widget.FrameLayout.LayoutParams frameparams =
                    new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // Added at the bottom of the anchor at full width and its own height, so the anchor is
            // expected to be a FrameLayout-like parent that honours the gravity.
            anchor.addView(this, frameparams);
            attached = true;
        }

        updatePlayPauseButton();
        updateFullscreenButton();
        handler.sendEmptyMessage(SHOW_PROGRESS);
        Message msg = handler.obtainMessage(FADE_OUT);
        // A timeout of 0 schedules no new FADE_OUT and leaves any pending one in place, so the bar
        // stays up unless an earlier fade is still queued.
        if (timeout != 0) {
            // Removing the pending fade first means each interaction restarts the countdown
            // instead of adding a second timer.
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    public void hide() {
        if (anchor == null) {
            return;
        }

        try {
            // Removing a view that is not a child is caught and logged, and attached is cleared
            // either way. A FADE_OUT that is still queued stays in the queue.
            anchor.removeView(this);
            handler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        attached = false;
    }

    public void updateFullscreenButton() {
        if ((rootView == null) || (fullscreenButton == null) || (mediaPlayer == null)) {
            return;
        }

        fullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_stretch);
    }

    public void updatePlayPauseButton() {
        if (rootView == null || playPauseButton == null
                || mediaPlayer == null) {
            return;
        }

        // Shows the pause icon while playing and the play icon otherwise, so the icon names the
        // action a tap performs.
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_media_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    public void doPauseResume() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

        } else {
            // start2 resumes playback, and the icon is refreshed after either branch.
            mediaPlayer.start2();
        }
        updatePlayPauseButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch anywhere on the bar restarts its timeout and is consumed.
        show(sDefaultTimeout);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(sDefaultTimeout);
        return false;
    }

    @SuppressLint ("ClickableViewAccessibility")
    public void setProgressEnable(boolean shouldEnable) {
        // TouchEnabledListener consumes touches when given true, so disabling means passing true
        // and the seek bar then ignores touches.
        progressBar.setOnTouchListener(new TouchEnabledListener(!shouldEnable));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mediaPlayer == null) {
            // With no player, every key is consumed and nothing else receives it.
            return true;
        }

        int keyCode = event.getKeyCode();
        // Repeats and key-ups are consumed without acting, so a held key toggles only once.
        boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (playPauseButton != null)
                    playPauseButton.requestFocus();
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start2();
                updatePlayPauseButton();
                show(sDefaultTimeout);
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseButton();
                show(sDefaultTimeout);
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys pass through unchanged and do not show the bar.
            return super.dispatchKeyEvent(event);

        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key shows the bar and then goes on to normal dispatch.
        show(sDefaultTimeout);
        return super.dispatchKeyEvent(event);
    }

    /**
     * The same 15 s step as ffwdListener, but with no null check on mediaPlayer, so it must only
     * be called after setMediaPlayer.
     */
    public void fastForward() {
        int pos = mediaPlayer.getPosition();
        pos += 15000; // milliseconds
        mediaPlayer.seekTo(pos);
        updateProgress();

        show(sDefaultTimeout);
    }

    public interface ControlListener {
        int getDuration();

        int getPosition();

        void seekTo(int position);

        boolean isPlaying();

        void pause();

        void start2();
    }

    public static final class ControllerHandler extends Handler {

        /**
         * A weak reference, so queued delayed messages do not keep a discarded controller alive;
         * messages that arrive after it is collected are dropped.
         */
        public final WeakReference<MediaController2> controllerRef;

        public ControllerHandler(MediaController2 controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaController2 controller = controllerRef.get();

            // Both messages are ignored while no player is set, so FADE_OUT does not hide the bar
            // then.
            if (controller == null || controller.mediaPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    controller.hide();
                    break;

                case SHOW_PROGRESS:
                    pos = controller.updateProgress();
                    if (!controller.dragging && controller.attached && controller.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Waits until the next whole second of playback: at position 12345 the
                        // delay is 655 ms. The loop stops once playback pauses, a drag starts or
                        // the bar is hidden.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }
}
