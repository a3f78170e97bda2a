/*
 * Plays a list of local files in a Fragment, either as video through MediaPlayer on a SurfaceView
 * (type 0) or as decoded images (type 1). onResume loads the file list, index and mode from the
 * arguments, and surfaceCreated builds a player and starts playback at playPosition or shows the
 * image. Control-bar clicks move playPosition through the list, toggle pause, stop, or cycle the
 * seek-step labels. Each click shows the bar, and a delayed HIDE_CONTROLS message hides it again.
 * onPause releases the player and sets it to null, and surfaceReady tells onResume whether it must
 * rebuild it itself.
 */
package app.files;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class LocalPlayFragment extends Fragment implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {

	public SurfaceHolder surfaceHolder;
	public SurfaceView surfaceView;
	public MediaPlayer mediaPlayer;
	public ImageView previousView;
	public ImageView nextView;
	public ImageView backView;
	public ImageView forwardView;
	public ImageView playPauseView;
	public ImageView stopView;

	/**
	 * Static, so every instance of this fragment shares one list; onResume replaces it from the
	 * "files" argument, and every navigation and display method indexes it with playPosition.
	 */
	public static List<File> files;

	public int cameraId = 0;
	/**
	 * 0 plays files as video through mediaPlayer; 1 decodes them into thumbnailView and hides the
	 * back, forward, play and stop buttons.
	 */
	public int mPlayType = 0;
	public int mPlayId = 0;
	/**
	 * Index into files of the item shown; previous and next move it one step and keep it within
	 * 0..size-1.
	 */
	public int playPosition = 0;
	/**
	 * In live mode the control bar is gone, the title is hidden and no click listeners are set.
	 */
	public boolean mIsLiveMode = false;
	/** Between surfaceCreated and surfaceDestroyed of the current view's surface. */
	public boolean surfaceReady = false;

	public View controlBar;
	public TextView titleText;
	public TextView statusText;

	public View thumbnailLayout;
	public ImageView thumbnailView;
	public AlphaAnimation blinkAnimation;
	public static boolean controlsVisible;

	private static final int HIDE_CONTROLS = 1001;

	/**
	 * Values the back and forward buttons cycle through; the index starts at 0, so successive
	 * presses show 1, 2, 0, 1 and so on.
	 */
	public final int[] seekSteps = { 0, 1, 2 };
	public int backStepIndex = 0;
	public int forwardStepIndex = 0;

	static final String TAG = "LocalPlayFragment";

	/**
	 * Built with no looper argument, so it runs on the thread that creates the fragment; its only
	 * message is HIDE_CONTROLS.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == HIDE_CONTROLS) {
				hideControls();
			}
		}
	};

	/**
	 * Focus goes back to the surface, and any pending hide is cancelled so a later message does
	 * not repeat this work.
	 */
	public void hideControls() {
		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(false);
		surfaceView.requestFocus();
		mHandler.removeMessages(HIDE_CONTROLS);
		controlBar.setVisibility(View.INVISIBLE);
		controlsVisible = false;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * These player-control methods call mediaPlayer directly, and that field is null from onPause
	 * until onResume or surfaceCreated builds a new player.
	 */
	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}

	/**
	 * Plays files[playPosition] from its start on the current player; the three caught exceptions
	 * are only logged, and the method then returns normally.
	 */
	public void startPlayback() {

		File playFile = files.get(playPosition);
		String filePath = playFile.getAbsolutePath();
		
		try {

			// stop only runs while playing; reset returns a paused or stopped player to idle for
			// the new source.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(filePath);
			// prepare blocks the calling thread until the file is ready, and start is only valid
			// after it.
			mediaPlayer.prepare();
			mediaPlayer.start();

		} catch (IllegalArgumentException e) {
			Log.d("MEDIA_PLAYER", e.getMessage());
		} catch (IllegalStateException e) {
			Log.d("MEDIA_PLAYER", e.getMessage());
		} catch (IOException e) {
			Log.d("MEDIA_PLAYER", e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {

		// Every click, including the step buttons, shows the bar again and restarts its 5000 ms
		// hide timer.
		showControls();

		int vId = view.getId();

		if (vId == R.id.previousView) {

			// At index 0 only a toast appears. A null list fails this check and also the size
			// check below, so the click then does nothing.
			if (files != null && playPosition <= 0) {
				Toast.makeText(getActivity(), R.string.no_previous_item,
						Toast.LENGTH_SHORT).show();
			} else {

				if (files != null && files.size() > 1) {

					// With three files at index 2, the index becomes 1 and that item is played or
					// shown.
					playPosition--;

					if (playPosition >= 0) {

						File playFile = files.get(playPosition);

						// Type 0 restarts the player on the new file; other types decode it as an
						// image.
						if (mPlayType == 0) {
							startPlayback();
						} else {
							showThumbnail();
						}

						updateTitle();
					}
				}
			}

		} else if (vId == R.id.nextView) {

			// Mirrors previous: with three files (indices 0..2), a press at index 2 shows the
			// no_next_item toast.
			if (files != null && playPosition >= files.size() - 1) {

				Toast.makeText(getActivity(), R.string.no_next_item,
						Toast.LENGTH_SHORT).show();
			} else {

				if (files != null && files.size() > 1) {

					playPosition++;

					if (playPosition < files.size()) {

						File playFile = files.get(playPosition);

						if (mPlayType == 0) {
							startPlayback();
						} else {
							showThumbnail();
						}

						updateTitle();
					}
				}
			}

		} else if (vId == R.id.playPauseView) {

			if (mediaPlayer != null) {

				// The icon shows what the next press will do: play while paused, pause while
				// playing.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playPauseView.setImageResource(R.drawable.ic_av_play_light);
				} else {
					mediaPlayer.start();
					playPauseView
							.setImageResource(R.drawable.ic_av_pause_light);
				}
			}

		} else if (vId == R.id.stopView) {

			// The icon is reset to play so that the next play/pause press calls start.
			playPauseView.setImageResource(R.drawable.ic_av_play_light);

			if (mediaPlayer != null) {
				// After stop the player must be prepared again before the play button's start.
				mediaPlayer.stop();
				try {
					mediaPlayer.prepare();
				} catch (IOException e) {
					Log.d("MEDIA_PLAYER", e.getMessage());
				}
			}
		} else if (vId == R.id.backView) {

			// Only statusText changes here: the index wraps from 2 back to 0, and the label text
			// is followed by the chosen step value.
			backStepIndex++;
			if (backStepIndex >= seekSteps.length) {
				backStepIndex = 0;
			}

			int val = seekSteps[backStepIndex];
			String stext = getString(R.string.backward_text) + val;
			statusText.setText(stext);
			statusText.setVisibility(View.VISIBLE);

		} else if (vId == R.id.forwardView) {

			// Same cycle as back, with its own index and the forward label.
			forwardStepIndex++;
			if (forwardStepIndex >= seekSteps.length) {
				forwardStepIndex = 0;
			}

			int val = seekSteps[forwardStepIndex];
			String stext = getString(R.string.forword_text) + val;
			statusText.setText(stext);
			statusText.setVisibility(View.VISIBLE);
		}
	}

	public void showControls() {

		controlBar.setVisibility(View.VISIBLE);
		// Removing the earlier message first keeps a single pending hide, so the bar stays up 5000
		// ms after the last click.
		mHandler.removeMessages(HIDE_CONTROLS);
		mHandler.sendEmptyMessageDelayed(HIDE_CONTROLS, 5000);
		controlsVisible = true;

		controlBar.setFocusableInTouchMode(false);
		surfaceView.setFocusableInTouchMode(false);
		controlBar.requestFocus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			// Here "live" defaults to true. If there are no arguments, the exception is swallowed
			// and the fields keep their current values.
			mIsLiveMode = getArguments().getBoolean("live", true);
			mPlayType = getArguments().getInt("type", 0);
			mPlayId = getArguments().getInt("id", 0);
		} catch (Exception e) {

		}

		Log.d(TAG, "mPlayId: " + mPlayId);

		View view = inflater.inflate(R.layout.fragment_localplay, container,
				false);
		// A new view brings a new surface, so the flag stays false until this holder's
		// surfaceCreated runs.
		surfaceReady = false;
		surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		thumbnailView = (ImageView) view.findViewById(R.id.imageView);
		thumbnailLayout = view.findViewById(R.id.imageViewLayout);

		blinkAnimation = new AlphaAnimation(1, 0); // Change alpha from fully
													// visible to invisible
		blinkAnimation.setDuration(1000); // duration - one second
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation
															// infinitely

		statusText = (TextView) view.findViewById(R.id.status_text);

		titleText = (TextView) view.findViewById(R.id.item_title);

		controlBar = view.findViewById(R.id.playControl);
		previousView = (ImageView) view.findViewById(R.id.previousView);
		nextView = (ImageView) view.findViewById(R.id.nextView);
		backView = (ImageView) view.findViewById(R.id.backView);
		forwardView = (ImageView) view.findViewById(R.id.forwardView);
		playPauseView = (ImageView) view.findViewById(R.id.playPauseView);
		stopView = (ImageView) view.findViewById(R.id.stopView);

		// Only in non-live mode do the buttons get this fragment as listener and the root view a
		// LocalPlayTouchListener.
		if (mIsLiveMode) {
			controlBar.setVisibility(View.GONE);
			titleText.setVisibility(View.INVISIBLE);
		} else {

			// Type 1 keeps only previous and next on the bar.
			switch (mPlayType) {
			case 1:
				backView.setVisibility(View.GONE);
				forwardView.setVisibility(View.GONE);
				playPauseView.setVisibility(View.GONE);
				stopView.setVisibility(View.GONE);
				break;
			default:
				break;
			}

			titleText.setVisibility(View.VISIBLE);

			previousView.setOnClickListener(this);
			nextView.setOnClickListener(this);
			backView.setOnClickListener(this);
			forwardView.setOnClickListener(this);
			playPauseView.setOnClickListener(this);
			stopView.setOnClickListener(this);

			controlBar.setVisibility(View.VISIBLE);
			view.setOnTouchListener(new LocalPlayTouchListener(this));

		}

		return view;
	}

	/**
	 * The released player is set to null; onResume or surfaceCreated builds the next one.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "[[onPause]]");

		// Cancels the pending hide so the handler does not change views while the fragment is
		// paused.
		mHandler.removeMessages(HIDE_CONTROLS);

		// Release frees the decoder; surfaceCreated builds a new player when the surface is
		// recreated, onResume when the surface outlived the pause.
		if (mediaPlayer != null) {
			// Any exception from stop, reset or release is printed, and the reference is still
			// cleared below.
			try {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "[[onResume]]");

		try {

			// The arguments are read again on every resume, so after a pause playPosition returns
			// to "pos": a user who moved from index 1 to 4 comes back at 1. Here "live" defaults
			// to false.
			mIsLiveMode = getArguments().getBoolean("live", false);
			mPlayType = getArguments().getInt("type", 0);
			mPlayId = getArguments().getInt("id", 0);
			cameraId = getArguments().getInt("camera", 0);
			playPosition = getArguments().getInt("pos", 0);

			String list_title = getArguments().getString("title", "File");
			titleText.setText(list_title);

			// Unchecked cast of the serialized argument to a list of files.
			files = (List<File>) getArguments().getSerializable("files");

		} catch (Exception e) {

		}

		Log.d(TAG, "mPlayId: " + mPlayId);
		Log.d(TAG, "mPlayPos: " + playPosition);
		Log.d(TAG, "mPlayType: " + mPlayType);
		Log.d(TAG, "mPlayCount: " + files.size());
		Log.d(TAG, "mCameraId: " + cameraId);

		// Replaces the "title" argument text set above with the current file's name.
		updateTitle();

		// If the surface outlived the pause, no surfaceCreated callback follows, so it is called
		// directly to build the player; a recreated surface gets here through the callback
		// instead.
		if (mPlayType == 0 && mediaPlayer == null && surfaceReady)
			surfaceCreated(surfaceHolder);
	}

	public void updateTitle() {

		File playFile = files.get(playPosition);
		String title = playFile.getName();

		titleText.setText(title);
	}

	/**
	 * Decodes the whole file at full size; when it cannot be decoded, the view gets a null bitmap
	 * on a black background.
	 */
	public void showThumbnail() {

		Bitmap picture;
		File playFile = files.get(playPosition);
		String filePath = playFile.getAbsolutePath();

		picture = BitmapFactory.decodeFile(filePath);
		thumbnailView.setImageBitmap(picture);
		if (picture == null) {
			thumbnailView.setBackgroundColor(Color.BLACK);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "[onSurfaceCreated]");
		// Set before any playback work so onResume can tell that a surface exists.
		surfaceReady = true;

		if (mPlayType == 0) {

			// Each call builds a new player bound to this fragment's holder and starts the current
			// file.
			thumbnailLayout.setVisibility(View.INVISIBLE);
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.setDisplay(this.surfaceHolder);
			startPlayback();

		} else if (mPlayType == 1) {

			thumbnailLayout.setVisibility(View.VISIBLE);
			showThumbnail();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag changes here; the player itself is released in onPause.
		surfaceReady = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

	}

}
