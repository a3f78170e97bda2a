/*
 * Controls playback of a file on an XCamera and plays the audio frames it delivers. start2 asks
 * the camera to play from the stopped state or resumes from pause. A PlayerHandler message loop
 * moves position by seekSeconds*1000 ms each second until it leaves 0..duration, and then calls
 * stop. pause and stop cancel that loop; stop also resets the PlayFragment listener's progress
 * views and stops the camera controller. onFrame copies audio into a concurrent queue that
 * AudioOutput's writer thread drains into an AudioTrack, which is rebuilt whenever the sample rate
 * changes.
 */
package app.files;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XufsCameraController;

import dialogs.MediaController2;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class XMediaPlayer implements MediaController2.ControlListener, XufsCameraController.SessionListener,
        XCamera.CameraListener, XCamera.StatusListener {

    /**
     * Dereferenced without a null check by pause, seekTo, start2 and stop.
     */
    public XCamera camera;
    public int playId;

    public int playType;
    /**
     * Playback position in milliseconds, advanced by the handler and set by seekTo and stop.
     */
    public int position;
    public int duration;
    /**
     * Seconds added per one-second tick: 1 adds 1000 ms, and a negative value moves position down
     * until it drops to 0 or below and stops.
     */
    public int seekSeconds;

    public int cameraId;

    public PlaybackListener listener;
    public AudioOutput audioOutput;
    public PlayerHandler handler;


    /**
     * 2, 4 and 5 count as playing, 3 is set by pause, and 1 is set by stop.
     */
    public int playState;


    /**
     * The handler is bound to the calling thread's looper, or the main looper if that thread has
     * none; it stays null only when both are null.
     */
    public XMediaPlayer() {
        handler = null;

        Looper looper = Looper.myLooper();
        if(looper != null) {
            handler = new PlayerHandler(looper);
        }
        else {
            looper = Looper.getMainLooper();
            if(looper != null) {
                handler = new PlayerHandler(looper);
            }
        }
    }

    @Override
    public final void onStateChanged(boolean hasDevice, boolean hasCard, boolean isRecording, boolean audioOn,
            boolean isLocked, boolean hasBackCamera, boolean isWifiOn) {

    }

    /**
     * Every call logs its result.
     */
    public final boolean isPlaying() {

        boolean bRet = true;
        switch (playState) {
            case 2:
            case 4:
            case 5:
                bRet = true;
                Log.d("[PLAY]", "playing: true");
                break;

            default:
                bRet = false;
                Log.d("[PLAY]", "playing: false");
        }

        return bRet;
    }

    public final int getDuration() {

        Log.d("[PLAY]", "duration: " + duration);
        return duration;
    }

    public final int getPosition() {

        Log.d("[PLAY]", "position: " + position);
        return position;
    }

    public final void pause() {

        Log.d("[PLAY]", "pause");

        // Only acts on a playing state: it sends command 7, stops the tick loop and moves to state
        // 3.
        if(playState == 2 || playState == 4 || playState == 5) {

            camera.device.sendCommand(7, 0);
            handler.removeMessages(2);
            playState = 3;
        }

    }

    public final void seekTo(int seekPosition) {

        // Integer division turns milliseconds into whole seconds for the command, so 65500 sends
        // 65, while position keeps the exact 65500.
        int seekSec = seekPosition/1000;
        Log.d("[PLAY]", "seek: " + seekSec);
        camera.device.sendCommand(48, seekSec);
        position = seekPosition;
    }

    public final void start2() {

        Log.d("[PLAY]", "start");

        // Acts only on stopped (1) and paused (3); any other state is left as it is.
        switch (playState) {
            case 1: {
                // The state becomes 2 before playFile, and DelayedStartTask sets position to 1000
                // one second later; this path sends no tick message.
                playState = 2;
                camera.playFile(playType, playId, cameraId);
                handler.postDelayed(new DelayedStartTask(this), 1000);
                break;
            }
            case 3: {

                Log.d("[PLAY]", "resumePlay");

                // Resuming restarts the tick loop at once and sends the same command 7 that pause
                // sends.
                handler.sendEmptyMessage(2);
                camera.device.sendCommand(7, 0);
                playState = 2;
            }
        }
    }

    public final void stop() {
        // The state and tick loop are reset first, so a tick already handled does not reschedule
        // another.
        playState = 1;
        handler.removeMessages(2);

        if(this.listener != null) {

            // A listener that is set must be a PlayFragment, because the cast fails on any other
            // PlaybackListener.
            PlayFragment fragment = (PlayFragment) listener;
            View overlayView = fragment.statusView;
            if(overlayView != null) {
                overlayView.setVisibility(View.INVISIBLE);
            }
            MediaController2 controller = fragment.controller;
            ProgressBar progressBar = controller.progressBar;
            if(progressBar != null) {
                progressBar.setProgress(0);
                controller.progressBar.setSecondaryProgress(0);
            }
            controller.show(5000);
        }

        // Counters are cleared, and seekSeconds goes back to 1, so the next run advances 1000 ms
        // per tick.
        duration = 0;
        position = 0;
        seekSeconds = 1;

        XufsCameraController cameraController = camera.device;
        // The controller is marked not ready, its preview is stopped, command 8 is sent, and the
        // shared framePaused flag is cleared.
        cameraController.ready = false;
        cameraController.service.stopPreview();
        cameraController.sendCommand(8, 0);
        XCDVR1Service.framePaused = false;
    }

    @Override
    public void onFrame(byte[] data, int rate) {

        // The output is built on the first frame; its sampleRate starts at 0, so the first frame
        // with a non-zero rate configures a track.
        if(audioOutput == null) {
            audioOutput = new AudioOutput();
        }

        if(audioOutput.sampleRate != rate) {

            Log.d("XMediaPlayer", "init audio " + rate);
            // The rate is stored before the try, so if setup throws, later frames at the same rate
            // do not retry it.
            audioOutput.sampleRate = rate;
            try {

                audioOutput.bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.d("XMediaPlayer", "Min Audio Buffer size: " + audioOutput.bufferSize);

                // The track gets four times the minimum: a minimum of 1280 bytes gives a 5120-byte
                // buffer.
                int bufferBytes = audioOutput.bufferSize * 4;

                // The track of the previous rate is released before its successor is built.
                if(audioOutput.audioTrack != null) {
                    audioOutput.audioTrack.release();
                }
                audioOutput.audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,		// stream type
                        rate,			// sample rate
                        AudioFormat.CHANNEL_OUT_MONO, 	// channel config
                        AudioFormat.ENCODING_PCM_16BIT, // audio format
                        bufferBytes,
                        AudioTrack.MODE_STREAM);
                audioOutput.audioTrack.play();
                // stopWriter always clears writerThread, so the check below always starts a fresh
                // writer for the new track. Its 500 ms sleep blocks this caller.
                audioOutput.stopWriter();
                if(audioOutput.writerThread == null) {
                    audioOutput.writerThread = new Thread(audioOutput.writerTask);
                    audioOutput.writerThread.start();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }

        if(audioOutput != null && data != null) {
            // Queue a copy, the caller may reuse its buffer
            byte[] frame = new byte[data.length];
            System.arraycopy(data, 0, frame, 0, data.length);
            // This add and the writer's poll run on different threads, hence the concurrent queue.
            audioOutput.pendingFrames.add(frame);
        }
    }

    public final class AudioOutput {

        public AudioTrack audioTrack;
        public int sampleRate;
        public int bufferSize;

        /**
         * Unbounded queue filled by onFrame and drained by the writer thread.
         */
        public ConcurrentLinkedQueue<byte[]> pendingFrames;
        public Thread writerThread;

        public void stopWriter() {

            try {

                // The thread is interrupted whether it writes or sleeps; the reference is always
                // cleared in finally.
                if(writerThread != null) {

                    try {
                        // The caller waits 500 ms before the interrupt is sent.
                        Thread.sleep(500);
                        writerThread.interrupt();
                    }
                    catch(Exception e) {

                        writerThread = null;
                    }

                }
            }
            catch(Exception e) {

                e.printStackTrace();
            }
            finally {

                writerThread = null;
            }
        }

        public Runnable writerTask;

        public AudioOutput() {
            super();
            this.pendingFrames = new ConcurrentLinkedQueue<>();
            sampleRate = 0;
            // Each pass writes at most one queued frame and then sleeps 30 ms. The track is read
            // from the field on each write, so the writer uses whichever track is current.
            writerTask = new Runnable() {
                @Override
                public void run() {

                   try {

                    // An interrupt ends the loop; other failures are logged and the loop goes on.
                    while(true) {

                        try {

                            byte[] data = pendingFrames.poll();
                            if (data != null) {
                                audioTrack.write(data, 0, data.length);
                            }

                            Thread.sleep(30);
                        }
                        catch(InterruptedException e) {
                            return;
                        }
                        catch(Exception e) {

                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                }
            };
        }

    }

    /**
     * Message 1 only forwards to message 2. Message 2 is the one-second tick that advances
     * position.
     */
    public final class PlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                case 1: {
                    sendEmptyMessage(2);
                    break;
                }
                case 2: {
                    Log.d("XMediaPlayer", String.format("->duration: %d %d %d", Integer.valueOf(position), Integer
                            .valueOf(seekSeconds), Long.valueOf(System.currentTimeMillis())));
                    // With position 5000, seekSeconds 1 and duration 10000, the tick gives 6000
                    // and schedules the next one; reaching 10000 or dropping to 0 or below calls
                    // stop.
                    position += seekSeconds * 1000;
                    if(position <= 0) {
                        stop();
                    }
                    else if(position < duration) {
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                    else {
                        stop();
                    }

                    break;
                }
            }
        }

        public PlayerHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Callback type for received data; stop casts an instance of it to PlayFragment.
     */
    public interface PlaybackListener {
        void onDataReceived(byte[] data, int length);
    }
}
