/*
 * Handles the OK button of the format-card confirmation. It shows a progress dialog that cannot be
 * cancelled and stores it on the fragment. It clears two RecordStore slots and, when a controller
 * exists, sends command 2 and schedules a CameraCommandTask on the service handler one second
 * later. Eleven seconds after the click, ClearCacheRunnable dismisses that dialog and refreshes
 * the camera. It reaches the dialog through the DialogHolder built here.
 */
package com.calrodor.android.apps.xcdvr2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import com.calrodor.android.xiot.devices.XufsCameraController;

import app.dvr.RecordStore;
import service.CameraCommandTask;

public final class FormatCardClickListener implements DialogInterface.OnClickListener {

    /**
     * This is a non-static inner class, so owner() returns the enclosing listener and through it
     * the fragment. ClearCacheRunnable depends on this, because it casts the holder's listener to
     * exactly this type.
     */
    final class DialogListenerImpl implements SettingsFragment2.DialogHolder.DialogListener {
        DialogListenerImpl() {
        }

        public final FormatCardClickListener owner() 
        {
            return FormatCardClickListener.this;
        }
    }

    public final SettingsFragment2.GeneralPreferenceFragment fragment;

    public FormatCardClickListener(SettingsFragment2.GeneralPreferenceFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // If the camera is still null, the click does nothing and no dialog appears.
        if (SettingsFragment2.camera != null) 
        {
            Activity activity = this.fragment.getActivity();
            ProgressDialog dlg = (new ProgressDialog(activity));
            
            dlg.setMessage(activity.getString(R.string.card_formating));
            // With FLAG_NOT_FOCUSABLE the dialog does not take focus and the activity's immersive
            // system UI stays in place.
            dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dlg.show();
            
            // Runs after show(), so the dialog's decor view takes the activity's current system UI
            // visibility flags.
            dlg.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            // ClearCacheRunnable finds the dialog through this field.
            this.fragment.progressDialog = dlg;
            // Not cancellable, so only the 11-second runnable closes it.
            this.fragment.progressDialog.setCancelable(false);
            
            final SettingsFragment2.DialogHolder holder = new SettingsFragment2.DialogHolder();
            holder.listener = new DialogListenerImpl();
            Log.d("ContentValues", "[clearCacahes]");
            RecordStore.clearSlot(1, 0);
            RecordStore.clearSlot(0, 0);
            
            XufsCameraController camCtrl = SettingsFragment2.camera.device;
            
            // Without a controller no command is sent, but the dialog is still closed by the
            // delayed runnable below.
            if( camCtrl != null ) {
                XCDVR1Service dvrService = camCtrl.service;
                XUFSCameraService.sendCommand2(2, 0, 0, null);
                dvrService.handler.postDelayed(new CameraCommandTask(dvrService), 1000L);
            }

            // The Handler is bound to the calling thread's looper (the UI thread for a dialog
            // click), so ClearCacheRunnable runs there 11000 ms later.
            new Handler().postDelayed(new ClearCacheRunnable(holder), 11000);
        }
    }
}
