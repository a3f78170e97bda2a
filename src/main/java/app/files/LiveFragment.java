/*
 * Hosts the live camera preview and the side menu that drives the connected camera. onCreateView
 * inflates the layout, sizes and wires the side menu, and binds and hides the status views.
 * onActivityCreated takes the camera from the host and attaches the GL view as its preview.
 * onResume and onPause attach and detach this fragment as the camera's state and frame callback
 * around the preview. Camera state reports are passed to updater runnables on the UI thread, and
 * menu selections become controller commands, fragment switches or dialogs; camera, prefs and
 * progressDialog are shared with the helper listener and task classes.
 */
package app.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dvr.RecordStore;
import app.dvr.SoundPlayer;
import app.gps.GpsHelper;
import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.view.XGLView;
import com.calrodor.android.widget.xsidemenu.XRightMenu2;
import com.calrodor.android.widget.xsidemenu.XSideMenuItem;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import com.calrodor.android.xiot.devices.XufsCameraController;
import dialogs.MenuTouchHandler;
import gesture.TouchGestureDetector;
import sidemenu.SideMenu;

/**
 * Live streaming fragment for preview
 *
 */
public final class LiveFragment extends BaseFragment implements
        XCamera.StatusListener, XCamera.CameraListener,
        SideMenu.SideMenuListener,  XRightMenu2.MenuListener {
    private static final String TAG = "LiveFragment";
    public SideMenu menuController;
    /**
     * Set in onActivityCreated from the playback host; until then it is null and the lifecycle
     * calls fall into their catch blocks.
     */
    public XCamera camera;
    /**
     * Default shared preferences; holds prefs.audio, prefs.recording and prefs.record_brightness
     * written by the menu actions.
     */
    public SharedPreferences prefs;

    // ============================================================================= variables =======
    // View
    public XRightMenu2 rightMenu;
    public XGLView surfaceView;
    public View noDeviceView;
    public ImageView recordingIcon;
    public TextView statusText;
    /**
     * Built here but not started; it loops a red dot and a transparent frame.
     */
    public AnimationDrawable recordBlink;
    public TextView deviceText;
    public View deviceConn;

    /**
     * Non-null only while a capture HUD exists; DismissDialogTask sets it back to null after
     * dismissing it.
     */
    public ProgressHudDialog progressDialog;

    public ImageView audioIcon;
    public ImageView lockIcon;

    // =============================================================================== functions =====
    // --------------------------------------------------------------- BaseFragment ------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[[onCreateView]]");

        View v = inflater.inflate(R.layout.fragment_live2, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Side menu width depends on whether this is one specific 768x1024 Allwinner T3 device.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        boolean isAllwinnerT3 = false;
        // Only an exact 768 by 1024 report in resource metrics, followed by an exact match of all
        // four build fields, selects the fixed menu width; 1024 by 768 does not match.
        if (screenWidth == 768 && screenHeight == 1024) {
            String brand = android.os.Build.BRAND;
            String device = android.os.Build.DEVICE;
            String model = android.os.Build.MODEL;
            String version = android.os.Build.VERSION.RELEASE;

            if (brand.equals("Allwinner") && device.equals("t3-p2") && model.equals("t3") && version.equals("4.4.2")) {
                isAllwinnerT3 = true;
            }
        }

        // The matched device gets a fixed 560-pixel menu; all others let the menu wrap its
        // content.
        menuController = isAllwinnerT3 ? new SideMenu(getActivity(), 560) : new SideMenu(getActivity(), FrameLayout.LayoutParams.WRAP_CONTENT);

        // The preference defaults to true, so full screen is wanted unless the user turned it off.
        boolean fullScreen = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefs.fullscreen", true);

        // Full Screen doar in landscape:
        {
            Activity activity = getActivity();

            metrics = new DisplayMetrics();
            // Window metrics from the default display are read again here, so the wide test uses
            // the current window size, not the resource metrics used above.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

            // For example 1280 by 720 is wide and 720 by 1280 is not; a square screen counts as
            // not wide.
            boolean screenIsWide = screenWidth > screenHeight;

            Display display = activity.getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();

            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            Log.d(TAG, String.format("Screen: %dx%d %b %b", screenWidth, screenHeight, screenIsWide, isLandscape));

            // Full screen is applied only when the preference is on and the screen is wide, so
            // portrait always keeps the bars.
            menuController.fullScreen = fullScreen & screenIsWide;
        }

        menuController.anchorView = v.getRootView();
        // Touches on the root view go to the side menu's own touch listener.
        menuController.anchorView.setOnTouchListener(menuController.touchListener);

        MenuTouchHandler touchHandler = new MenuTouchHandler();
        touchHandler.menu = menuController;
        // The gesture handler holds the menu so detected gestures can act on it; the detector
        // needs the menu's context, so this comes after the menu exists.
        menuController.gestureDetector = new TouchGestureDetector(menuController.context, touchHandler);
        menuController.listener = this;

        // The snapshot entry is shown or hidden from GpsHelper's setting; each branch checks for
        // null because the menu may have no such item.
        if(GpsHelper.isSnapshotEnabled(getActivity())){
            if(menuController.snapshotItem != null)
                menuController.snapshotItem.setVisibility(View.VISIBLE);
        }else{
            if(menuController.snapshotItem != null)
                menuController.snapshotItem.setVisibility(View.GONE);
        }

        // The brightness entry is hidden regardless of settings.
        if (menuController.brightnessItem != null)
            menuController.brightnessItem.setVisibility(View.GONE);

        rightMenu = (XRightMenu2) v.findViewById(R.id.menu);
        rightMenu.setListener(this);

        if(rightMenu.switchIcon != null)
            rightMenu.switchIcon.setVisibility(View.GONE);

        surfaceView = (XGLView) v.findViewById(R.id.surfaceView);

        noDeviceView = v.findViewById(R.id.no_device);

        recordingIcon = (ImageView) v.findViewById(R.id.icon_recording);
        audioIcon = (ImageView) v.findViewById(R.id.icon_audio);
        lockIcon = (ImageView) v.findViewById(R.id.icon_lock);
        statusText = (TextView) v.findViewById(R.id.status_text);
        // The status, recording, audio and lock indicators all start hidden until a camera state
        // report arrives.
        statusText.setVisibility(View.INVISIBLE);

        recordingIcon.setVisibility(View.INVISIBLE);
        audioIcon.setVisibility(View.INVISIBLE);
        lockIcon.setVisibility(View.INVISIBLE);

        // Two 500 ms frames give one on-off blink per second, and setOneShot(false) keeps it
        // looping.
        recordBlink = new AnimationDrawable();
        recordBlink.addFrame(getResources().getDrawable(R.drawable.ic_fiber_manual_record_red_48dp), 500);
        recordBlink.addFrame(new ColorDrawable(Color.TRANSPARENT), 500);
        recordBlink.setOneShot(false);

        deviceText = (TextView) v.findViewById(R.id.device_text);
        // Device text, connection view and no-device view also start hidden, so nothing about the
        // device shows before the first state report.
        deviceText.setVisibility(View.GONE);
        deviceConn = v.findViewById(R.id.device_conn);
        deviceConn.setVisibility(View.GONE);
        noDeviceView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "[[onActivityCreated]]" + this + "-" + getActivity());
        // The camera instance belongs to the playback host; this fragment only borrows it.
        camera = getPlaybackHost().camera;

        {
            Log.d(TAG, "setPreviewDisplay->");
            try {
                // Any failure, including a null camera, only prints the stack trace and leaves the
                // fragment without a preview.
                camera.setPreviewDisplay(surfaceView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[[onDestroy]]" + this + "-" + getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "[[onPause]]");
        try {
            // The preview stops first, then both callbacks are cleared so a paused fragment gets
            // no state or frame events; any exception is ignored.
            camera.stopPreview();
            camera.stateCallback = null;
            camera.setFrameCallback(null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "[[onResume]]");
        try {
            // Callbacks are registered before startPreview so the first state report and frames
            // reach this fragment.
            camera.stateCallback = this;
            camera.setFrameCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------ Camera Listener ---------------------------
    @Override
    public void onFrame(byte[] data, int rate) {
    }

    /**
     * Each flag goes to its own updater, posted through runOnUiThread, which runs at once on the
     * UI thread or queues in call order otherwise. Note that the visibility updater gets the
     * inverted hasDevice, so true means no device.
     */
    @Override
    public void onStateChanged(final boolean hasDevice, final boolean hasCard, final boolean isRecording,
                         final boolean audioOn, final boolean isLocked, final boolean hasBackCamera, final boolean isWifiOn ) {
        Log.d(TAG, "onStateChanged "+hasDevice);
        Log.d(TAG, String.format("onStateChanged card: %s recording: %s audio: %s lock: %s back: %s conn2: %s", hasCard, isRecording, audioOn, isLocked, hasBackCamera, isWifiOn));


        Log.e(TAG, "updateCardStatus " + hasCard);
        getActivity().runOnUiThread(new StatusUpdater(this, hasCard, hasDevice));
        getActivity().runOnUiThread(new RecordingUpdater(this, isRecording));
        getActivity().runOnUiThread(new MicStateUpdater(this, audioOn));
        getActivity().runOnUiThread(new PanelVisibilityUpdater(this, isLocked));
        getActivity().runOnUiThread(new RightMenuUpdater(this, hasBackCamera));
        getActivity().runOnUiThread(new ViewVisibilityUpdater(this, !hasDevice));
        getActivity().runOnUiThread(new WifiStatusUpdater(this, isWifiOn));
    }

    /**
     * Floating mode is enabled only when the host reports overlay permission; with permission the
     * activity is finished even when no controller exists, and without it nothing happens.
     */
    public void openSubWindow(View v) {

        if(getPlaybackHost().requestOverlayPermission()) {

            XufsCameraController ctrl = camera.device;
            if (ctrl != null) {
                Log.d("XUFSCamera", "enableFloatingMode");
                ctrl.service.enableFloatingMode(true);
            }

            getActivity().finish();
        }
    }
    public void toggleEDog(View v) {
    }
    public void toggleADAS(View v) {
    }


    // ------------------------------------------------- MenuListener -----------------------------
    public boolean onMenuItemSelected(XSideMenuItem item) {
        // Every action, settings included, needs a controller with a bound service; otherwise a
        // toast is shown and false returned.
        XufsCameraController ctrl = camera.device;
        if(ctrl == null  || !ctrl.serviceBound ) {
            Toast.makeText(getActivity(), R.string.no_device_found, Toast.LENGTH_SHORT).show();

            return false;
        }

        int id = item.getId();

        // Only the mic branch returns true; all other branches fall through to the final return
        // false.
        if(id == R.id.mic) {
            // State 1 means the last press turned the mic off, so this press turns it on; the icon
            // and state flip, and command 13 and prefs.audio get the new state (1/true = on).
            boolean on = item.getState() == 1;
            int icon = on ? R.drawable.menu_ic_mic_off_white : R.drawable.menu_ic_mic_white;
            menuController.micItem.setIconRes(icon);
            menuController.micItem.state =  on ? 0 : 1;// toggle icon

            ctrl = camera.device;
            if(ctrl != null && ctrl.service != null)
                XUFSCameraService.sendCommand2(13,on ? 1 : 0,0,null);

            prefs.edit().putBoolean("prefs.audio", on).commit();
            return true;
        } else
        if (id == R.id.switch_camera) {
            camera.switchCamera();
        } else if (id == R.id.camera) {
            // Capture, record, lock and playback each require a card; without one they show the
            // status_no_card toast instead.
            if (camera.hasCard()) {
                ctrl = camera.device;
                if (ctrl != null && ctrl.service != null) {
                    // Command 3 is sent only when the controller still has a service; the sound
                    // and HUD follow either way.
                    XUFSCameraService.sendCommand2(3,0,0,null);
                }
          
                SoundPlayer.play();
                // show hud
                Activity a = getActivity();
                // A new HUD is built only when none exists or the current one is hidden, so
                // repeated presses within the 3 seconds do not stack dialogs.
                if(progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressHudDialog(a);
                    progressDialog.setTitle("");
                    progressDialog.setContentView(R.layout.progress_hud);
                    View messageView = progressDialog.findViewById(R.id.message);
                    messageView.setVisibility(View.GONE);
                    progressDialog.setCancelable(false);
                    progressDialog.setOnCancelListener(null);
                    WindowManager.LayoutParams wlmp = progressDialog.getWindow().getAttributes();
                    wlmp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    wlmp = progressDialog.getWindow().getAttributes();
                    wlmp.dimAmount = 0.2f;
                    progressDialog.getWindow().setAttributes(wlmp);
                    progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);// window does not take focus
                    progressDialog.show();
                    // Copies the activity's system UI visibility flags onto the dialog's decor
                    // view after show, so the dialog uses the same bar state as the activity.
                    progressDialog.getWindow().getDecorView().setSystemUiVisibility(a.getWindow()
                            .getDecorView().getSystemUiVisibility());
                    // dismiss after 3s
                    Runnable dismissDialog = new DismissDialogTask(this);
                    // The task dismisses the HUD 3000 ms later on this thread's looper and nulls
                    // progressDialog.
                    Handler showHandler = new Handler();
                    showHandler.removeCallbacks( dismissDialog );
                    showHandler.postDelayed(dismissDialog, 3 * 1000);
                }

                // Both RecordStore slots are cleared on every capture press with a card, even when
                // no new HUD was shown.
                RecordStore.clearSlot(1, 0);
                RecordStore.clearSlot(1, 1);
            } else {
                Toast.makeText(getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();

            }
        } else if (id == R.id.record) {
            if (camera.hasCard()) {
                // The saved state is the intended new state: a running recording gets command 2
                // and saves false, a stopped one asks the controller to start and saves true; with
                // no service it saves false.
                boolean recording = false;
                ctrl = camera.device;
                if (ctrl != null && ctrl.service != null) {
                    boolean wasRecording = ctrl.recording;
                    recording = !wasRecording;
                    if (wasRecording) {
                        XUFSCameraService.sendCommand2(2,0,0,null);
                    } else
                        ctrl.requestStartRecording();
                }
                prefs.edit().putBoolean("prefs.recording", recording).commit();
            } else {
                Toast.makeText(getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.lock) {
            // Command 4 is sent only when a card is present and the controller has a service.
            if (camera.hasCard()) {
                ctrl = camera.device;
                if(ctrl != null && ctrl.service != null)
                    XUFSCameraService.sendCommand2(4,0,0,null);
            } else {// no card has been mounted
                Toast.makeText(getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.playback) {
            // The menu is dismissed before the card check, so it closes even when the toast is
            // shown instead of the files view.
            menuController.dismissMenu();
            if (camera.hasCard()) {
                getPlaybackHost().showFragmentByTag("Files");
            } else {
                Toast.makeText(getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.settings) {
            // Settings needs no card and leaves the menu open.
            getPlaybackHost().showFragmentByTag("Settings");
        } else if (id == R.id.snapshot) {
            // Snapshots open without a card check.
            menuController.dismissMenu();
            getPlaybackHost().showFragmentByTag("Snapshots");
        } else if(id == R.id.brightness){
            menuController.dismissMenu();
            Context context = getActivity();
            // The dialog is built from the seek bar preference layout, with its title made visible
            // and no dimming behind it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.seekbar_preference, null);
            View seekBarTitle = layout.findViewById(R.id.seekBarPrefTitle);
            seekBarTitle.setVisibility(View.VISIBLE);
            builder.setView(layout);
            final Dialog dialog = builder.create();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Shown before the lookups because the dialog's content views are found through the
            // dialog here, and they are set up by show.
            dialog.show();
            final SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekBarPrefSeekBar);
            // Starts from the saved brightness, 50 if never saved, so the bar and label open at 50
            // and "50%".
            int brightness = prefs.getInt("prefs.record_brightness", 50);
            seekbar.setProgress(brightness);
            final TextView valueText = (TextView) dialog.findViewById(R.id.seekBarPrefValue);
            valueText.setText(brightness + "%");
            // The listener updates the label live and sends the value to the camera only when the
            // finger lifts.
            seekbar.setOnSeekBarChangeListener(new BrightnessSeekListener(this, valueText));
        }
        return false;
    }

}
