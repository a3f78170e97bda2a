/*
 * Plays media from the host activity's camera onto an XGLView surface through an XMediaPlayer,
 * with a MediaController2 for pause, progress, previous, next and speed buttons. onCreateView
 * builds the views and a player wired to the camera's callbacks. onResume re-reads the fragment
 * arguments, makes a new player if onPause dropped one, and starts playback; onPause and onDestroy
 * stop and detach it through stopPlayer. The static playlist and playPos pick the current entry,
 * whose number becomes playId before each start2. Type 1 hides the progress and pause controls and
 * gets a delayed replay of the current entry.
 */
package app.files;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.view.XGLView;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XCamera;

import app.dvr.RecordedFile;
import dialogs.MediaController2;

import java.util.List;

public final class PlayFragment extends BaseFragment implements SurfaceHolder.Callback, XCamera.StateListener, XCamera.CameraListener, XMediaPlayer.PlaybackListener, View.OnClickListener {
    public SurfaceHolder surfaceHolder;
    public XGLView surfaceView;
    public TextView titleView;

    public int cameraId = 0;
    /**
     * Type 1 hides progress and pause, builds the controller with false, and posts the delayed
     * replay in onResume; other values get the full controls.
     */
    public int playType = 0;
    /**
     * File number handed to the player; the list buttons replace it with the selected entry's
     * number.
     */
    public int playId = 0;
    /**
     * Index into playlist of the current entry; prev and next step it and undo the step when it
     * would leave the range.
     */
    public int playPos = 0;

    /**
     * Static, so every instance shares the list that the latest onResume read from its arguments.
     */
    public static List<RecordedFile> playlist;

    /**
     * Taken from the host activity in onCreateView; the speed buttons send their commands through
     * it directly.
     */
    public XCamera camera;

    /**
     * The same Bundle as getArguments(); its "media" value is what startPlayback receives.
     */
    public Bundle playArgs;
    public XMediaPlayer player;
    public MediaController2 controller;
    /** Runs the type 1 reload that onResume posts; onPause drops it. */
    public Handler handler = new Handler();

    public TextView statusView;
    @Override
    public void onStateChanged(boolean hasDevice, boolean hasCard, boolean isRecording, boolean audioOn, boolean isLocked, boolean hasBackCamera, boolean isWifiOn) {
        Log.d("PlayFragment", "onStateChanged " + hasDevice);
        Log.d("PlayFragment", String.format("onStateChanged card: %s recording: %s audio: %s lock: %s back: %s",
                hasCard, isRecording, audioOn, isLocked, hasBackCamera));
    }
    /**
     * Copies the fragment's ids and this listener into the player right before start2, so a reused
     * player plays the current selection. Any exception, including one from a null player, is
     * printed and swallowed.
     */
    public void startPlayback(Integer where) {
        try {
            final int theStartPosition = where;
            player.playId = playId;
            player.playType = playType;
            player.cameraId = cameraId;
            player.listener = this;
            player.start2();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public PlayFragment() {
    }
    @Override
    public void onDataReceived(byte[] data, int length) {
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayer();
    }
    @Override
    public void onPause() {
        super.onPause();

        Log.d("PlayFragment", "[[onPause]]");
        // Must come before stopPlayer: the posted replay calls player.stop(), which would fail
        // once player is null.
        handler.removeCallbacksAndMessages(null);
        stopPlayer();
    }
    /**
     * Stops the player, then detaches the camera from it and clears its surface. The calls sit in
     * one try, so if an early call fails, the later detach steps are skipped. The audio writer
     * still ends, and the listener and player are still cleared, either way. Calling this again is
     * harmless, because player is null after the first run.
     */
    public void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.camera.stopPreview();
                player.camera.setPreviewDisplay(null);
                XCamera playerCamera = player.camera;
                playerCamera.stateCallback = null;
                playerCamera.setFrameCallback(null);
            } catch (Exception ignored) {
            }
            if (player.audioOutput != null && player.audioOutput.writerThread != null)
                player.audioOutput.writerThread.interrupt();
            player.listener = null;
            player = null;
        }
    }
    /**
     * The arguments are re-read on every resume. A failure while reading leaves the earlier field
     * values in place. If no "files" list was passed, playlist is null and the size logs as 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("PlayFragment", "[[onResume]]");
        try {
            getArguments().getBoolean("live", false);
            playType = getArguments().getInt("type", 0);
            playId = getArguments().getInt("id", 0);
            cameraId = getArguments().getInt("camera", 0);
            playPos = getArguments().getInt("pos", 0);
            String title = getArguments().getString("title", "File");
            titleView.setText(title);
            playlist = (List<RecordedFile>)getArguments().getSerializable("files");
        } catch (Exception ignored) {
        }
        Log.d("PlayFragment", "mPlayId: " + playId);
        Log.d("PlayFragment", "mPlayPos: " + playPos);
        Log.d("PlayFragment", "mPlayType: " + playType);
        Log.d("PlayFragment", "mPlayCount: " + (playlist != null ? playlist.size() : 0));
        Log.d("PlayFragment", "mCameraId: " + cameraId);

        // onPause dropped the player; a view kept from before the pause gets a new one.
        if (player == null) {
            // Uses the camera field from onCreateView, so the new player binds to the same camera
            // the old one was detached from.
            initMediaPlayer(camera);
            try {
                player.camera.setPreviewDisplay(surfaceView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Until this call the controller still points at the stopped player.
            controller.setMediaPlayer(player);
        }

        // surfaceCreated also calls startPlayback, so on first display both this call and the
        // surface callback can reach start2.
        startPlayback(playArgs.getInt("media"));

        // Half a second after resume, replays the entry at playPos when the list holds more than
        // one; the toast shows whether or not that happened.
        if(playType==1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((playlist != null) && (playlist.size() > 1)) {
                        player.stop();
                        controller.updateProgress();
                        // playPos comes from the "pos" argument, so it must be a valid index for
                        // this list.
                        int fileNumber = playlist.get(playPos).number;
                        player.playId = playId = fileNumber; // start2 plays it
                        player.start2();
                        showCurrentItem();
                    }
                    Toast.makeText(getActivity(), "startPlayback-2", Toast.LENGTH_SHORT).show();
                }
            }, 500);
        }

    }

    /**
     * Speeds cycled by both buttons; the step's index, not its value, sets the player's seek rate.
     */
    public final int[] speedSteps = { 0, 1, 2};
    /**
     * At most one of rewIndex and ffwdIndex is nonzero after any click, because each button clears
     * both when the other is active.
     */
    public int rewIndex = 0;
    public int ffwdIndex = 0;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Steps back one entry; at the first entry the step is undone and a toast shown, e.g.
            // playPos 0 becomes -1 and returns to 0. A list of one or none does nothing here,
            // unlike Next.
            case R.id.prev:
                Log.d("PlayFragment", "[Prev]");
                if ((playlist != null) && (playlist.size() > 1)) {
                    playPos--;
                    if (playPos >= 0) {
                        player.stop();
                        controller.updateProgress();
                        int fileNumber = playlist.get(playPos).number;
                        player.playId = playId = fileNumber; // start2 plays it
                        player.start2();
                        showCurrentItem();
                    } else {
                        playPos++;
                        Toast.makeText(getActivity(), R.string.no_previous_item, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Example: with three entries at playPos 2, the step to 3 fails the bound, is undone
            // to 2, and shows the no-next toast; a missing or single-entry list shows that toast
            // too.
            case R.id.next:
                Log.d("PlayFragment", "[Next]");
                if ((playlist != null) && (playlist.size() > 1)) {
                    playPos++;
                    if (playPos < playlist.size()) {
                        player.stop();
                        controller.updateProgress();
                        int fileNumber = playlist.get(playPos).number;
                        player.playId = playId = fileNumber; // start2 plays it
                        player.start2();
                        showCurrentItem();
                    } else {
                        playPos--;
                        Toast.makeText(getActivity(), R.string.no_next_item, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_next_item, Toast.LENGTH_SHORT).show();
                }
                break;
            // Each press moves to the next speed step and wraps: from index 0, presses give speeds
            // 1, 2, then 0 again, with seekSeconds 2, 3, then 1.
            case R.id.ffwd: {
                Log.d("PlayFragment", "[Foward]");
                // Switching from rewind starts forward over at the first step instead of the old
                // index.
                if (rewIndex != 0) {
                    rewIndex = 0;
                    ffwdIndex = 0;
                }
                ffwdIndex++;
                if (ffwdIndex >= speedSteps.length)
                    ffwdIndex = 0;
                int speed = speedSteps[ffwdIndex];
                final String msg = getString(R.string.forword_text) + speed;
                statusView.setText(msg);
                statusView.setVisibility(View.VISIBLE);
                // The device gets the step's speed value with command code 30 whether or not the
                // local player is running.
                camera.device.sendCommand(30, speed);
                // state 1 means the player is not running; 4 is fast forward
                if (player.playState != 1) {
                    player.playState = 4;
                    player.seekSeconds = ffwdIndex + 1;
                    Log.d("XMediaPlayer", "[PLAY]: mFfwdRew= " + player.seekSeconds);
                }
            } break;
            // Mirrors forward with command 31 and negative rates: presses give rewIndex 1, 2, 0
            // and seekSeconds -2, -3, -1.
            case R.id.rew: {
                Log.d("PlayFragment", "[Rewind]");
                if (ffwdIndex != 0) {
                    rewIndex = 0;
                    ffwdIndex = 0;
                }
                rewIndex++;
                if (rewIndex >= speedSteps.length)
                    rewIndex = 0;
                int speed = speedSteps[rewIndex];
                final String msg = getString(R.string.backward_text) + speed;
                statusView.setText(msg);
                statusView.setVisibility(View.VISIBLE);
                camera.device.sendCommand(31, speed);
                // state 5 is rewind, with a negative rate
                if (player.playState != 1) {
                    player.playState = 5;
                    player.seekSeconds = -(rewIndex + 1);
                    Log.d("XMediaPlayer", "[PLAY]: mFfwdRew= " + player.seekSeconds);
                }
            } break;
                }
        // This runs after every click that has a playlist, so playPos must be a valid index.
        if (playlist != null)
            showCurrentItem();
    }
    /**
     * Throws when playlist is null or playPos is out of range, so callers check the list first.
     */
    public void showCurrentItem() {
        RecordedFile file = playlist.get(playPos);
        titleView.setText(file.fileName);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("PlayFragment", "surfaceCreated called");
        startPlayback(playArgs.getInt("media"));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The player is built before the preview display and controller receive it; a failing
        // setPreviewDisplay is printed and the view still loads.
        View view = inflater.inflate(R.layout.fragment_play2, container, false);
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        playArgs = this.getArguments();
        try {
            playType = getArguments().getInt( "type", 0);
        } catch (Exception ignored) {
        }
        // The camera is shared with the host activity; onResume builds later players against this
        // same object.
        camera = getPlaybackHost().camera;

        surfaceView = (XGLView) view.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        statusView = (TextView)view.findViewById(R.id.status_text);
        titleView = (TextView)view.findViewById(R.id.item_title);
        statusView.setVisibility(View.INVISIBLE);

        initMediaPlayer(getPlaybackHost().camera);
        player.listener = this;

        try {
            player.camera.setPreviewDisplay(surfaceView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        controller = new MediaController2(getActivity(), playType != 1);
        controller.nextListener = new NextClickListener();
        controller.prevListener = new PrevClickListener();
        controller.nextPrevVisible = true;
        // The next and previous buttons are forced visible only when the controller already has
        // its root view.
        if (controller.rootView != null) {
            controller.updateNextPrevButtons();
            View nextButton = controller.nextButton;
            if (nextButton != null) {
                nextButton.setVisibility(View.VISIBLE);
            }
            View prevButton = controller.prevButton;
            if (prevButton != null) {
                prevButton.setVisibility(View.VISIBLE);
            }
        }
        controller.setMediaPlayer(player);
        controller.setAnchorView((FrameLayout) view.findViewById(R.id.flContent));
        if (playType == 1) {
            controller.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            controller.findViewById(R.id.pause).setVisibility(View.GONE);
        }
        // Clicks on the controller's buttons come back to onClick above, which dispatches by view
        // id.
        controller.setActionListener(this);
        view.setOnTouchListener(new ShowControlsOnTouch(this));
        return view;
    }
    /**
     * Builds a player tied to camera: the camera's state and frame callbacks point at it, and it
     * becomes the service's static session listener when the device has a service; stopPlayer
     * later clears both camera callbacks. A failure in the inner try is printed and the outer
     * steps run anyway. Example: a null camera fails in the inner try, then camera.stateCallback
     * throws in the outer one, so player ends up null.
     */
    void initMediaPlayer(XCamera camera) {
        XMediaPlayer mp;
        try {
            mp = new XMediaPlayer();
            try {
                mp.camera = camera;
                if (camera.device.service != null)
                    XCDVR1Service.sessionListener = mp;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Starts in the not-running state with a seek rate of 1, the same rate a wrapped speed
            // step gives.
            mp.playState = 1;
            mp.seekSeconds = 1;
            mp.camera = camera;
            camera.stateCallback = mp;
            camera.setFrameCallback(mp);
            mp.camera.started = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            mp = null;
        }
        player = mp;
    }
}
