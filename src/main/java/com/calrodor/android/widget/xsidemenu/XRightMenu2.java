/*
 * Inflates menu_right2 into a vertical LinearLayout and, once setListener is called, sends item
 * clicks to actions picked by view id. The listener must be a LiveFragment, because onClick casts
 * it to reach the camera, the playback host and the activity. The settings, eDog, ADAS, switch and
 * sub-window actions call into that fragment. The camera action sends a device command and clears
 * record slots, while the AR and connect actions load dialog classes by name through reflection.
 * The icon setters swap drawables by a boolean and skip icons the layout lacks.
 */
package com.calrodor.android.widget.xsidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import java.lang.reflect.Method;

import app.dvr.RecordStore;
import app.dvr.SoundPlayer;

import app.files.LiveFragment;

public class XRightMenu2 extends LinearLayout implements View.OnClickListener {

    public Context context;
    public MenuListener listener;
    public View menuView;
    public ImageView edogIcon;
    public ImageView adasIcon;
    public ImageView switchIcon;
    public int menuLayoutRes;

    public XRightMenu2(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        this.context = context;

        // The layout id is kept in a public field before inflation, but changing it later has no
        // effect because inflation happens only here.
        menuLayoutRes = R.layout.menu_right2;

        this.setOrientation(LinearLayout.VERTICAL);

        menuView = ((LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                menuLayoutRes, null);

        LayoutParams linearParms = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        this.removeAllViews();

        this.addView(menuView, linearParms);

        // Any of these may be null if menu_right2 lacks the id; the setters guard against that.
        adasIcon = (ImageView) menuView.findViewById(R.id.menu_icon_adas);
        edogIcon = (ImageView) menuView.findViewById(R.id.menu_icon_edog);
        switchIcon = (ImageView) menuView.findViewById(R.id.menu_icon_switch);

        ImageView connect      = (ImageView) menuView.findViewById(R.id.menu_icon_connect);
        ImageView ar           = (ImageView) menuView.findViewById(R.id.menu_icon_ar);
    }

    @Override
    public final void onClick(View view) {

        if(listener != null)
        {
            // This cast throws ClassCastException for any listener that is not a LiveFragment, so
            // implementing MenuListener alone is not enough.
            LiveFragment lf = (LiveFragment)listener;

            // The ids compared here are the same menu_icon ids that setListener registers, so an
            // id only reaches this chain if it was wired there.
            if(R.id.menu_icon_settings == view.getId()) {
                lf.getPlaybackHost().showFragmentByTag("Settings");
            }else if(R.id.menu_icon_edog == view.getId()) {
                lf.toggleEDog(view);
            }else if(R.id.menu_icon_adas == view.getId()) {
                lf.toggleADAS(view);
            }else if(R.id.menu_icon_camera == view.getId()) {
                // With a card present, the command is sent only when both device and service
                // exist. The sound and the clearing of slots 1/0 and 1/1 happen either way.
                // Without a card, only a short toast is shown.
                if(lf.camera.hasCard()) {
                    if(lf.camera.device != null && lf.camera.device.service != null) {
                        XUFSCameraService.sendCommand2(3, 0, 0, null);
                    }
                    SoundPlayer.play();
                    RecordStore.clearSlot(1, 0);
                    RecordStore.clearSlot(1, 1);
                }else{
                    Toast.makeText(lf.getActivity(), R.string.status_no_card, Toast.LENGTH_SHORT).show();
                }
            }else if(R.id.menu_icon_switch == view.getId())
            {
                lf.camera.switchCamera();
            }else if(R.id.menu_icon_fs == view.getId()) {
                lf.openSubWindow(view);
            }else if(R.id.menu_icon_ar == view.getId()){
                // Optional feature, only present when the class is bundled
                try {
                    // The class is looked up by name at run time, and any failure (class absent,
                    // no matching static method, an error inside it) is caught silently. The click
                    // then does nothing.
                    Class cclazz = Class.forName("com.calrodor.android.apps.xcdvr2.ARAmap");
                    Method m = cclazz.getMethod("showDialog", Context.class, XCamera.class);
                    m.invoke(null, lf.getActivity(), lf.camera);

                }catch (Exception e)
                {
                }

            }else if(R.id.menu_icon_connect == view.getId())
            {
                try{
                    // Same reflective pattern as the AR branch, but showDialog takes only a
                    // Context here.
                    Class cclazz = Class.forName("com.calrodor.android.apps.xcdvr2.ConnectedAlert");
                    Method m = cclazz.getMethod("showDialog", Context.class);
                    m.invoke(null, lf.getActivity());
                }catch (Exception e) {
                }
            }
        }
    }

    public void setAdasIcon(boolean active)
    {
        int icon = active
                ? R.drawable.ic_adas_off_white_72
                : R.drawable.ic_adas_white_72;

        if(adasIcon != null) {
            adasIcon.setImageResource(icon);
        }
    }

    public void setEDogIcon(boolean active)
    {
        int icon = active
                ? R.drawable.ic_edog_off_white_72
                : R.drawable.ic_edog_white_72;

        if(edogIcon != null) {
            edogIcon.setImageResource(icon);
        }
    }

    /**
     * Clicks are wired only through this method, so calling it again re-registers the same views
     * with the new listener. The fs and settings icons must exist, since they are not
     * null-checked. Connect and AR are wired only if present and not GONE, so an item hidden in
     * XML stays unclickable even if it is shown later.
     */
    public void setListener(MenuListener listener)
    {
        this.listener = listener;

        View v = menuView.findViewById(R.id.menu_icon_edog);

        if(v != null)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_icon_adas);

        if(v != null)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_icon_camera);

        if(v != null)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_icon_switch);

        if(v != null)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_icon_fs);

        v.setOnClickListener(this);

        v = menuView.findViewById(R.id.menu_icon_settings);

        v.setOnClickListener(this);

        v = menuView.findViewById(R.id.menu_icon_connect);

        if(v != null && v.getVisibility() != GONE)
        {
            v.setOnClickListener(this);
        }

        v = menuView.findViewById(R.id.menu_icon_ar);

        if(v != null && v.getVisibility() != GONE)
        {
            v.setOnClickListener(this);
        }
    }

    /**
     * The actions onClick calls; onClick still casts the listener to LiveFragment for its camera
     * and host.
     */
    public interface MenuListener
    {
        void openSubWindow(View v);

        void toggleEDog(View v);

        void toggleADAS(View v);
    }
}
