/*
 * Launcher activity of the camera app. On creation it logs build and device details and asks for
 * storage, location and unknown-source install access as the Android version and build channel
 * require, then creates the camera wrapper. The camera controller is reconnected in onResume and
 * saved, stopped and unbound in onPause, so those two calls stay paired. Permission and settings
 * screens report back through onRequestPermissionsResult and onActivityResult. The stopOnHome flag
 * decides whether leaving via Home stops the preview and finishes the activity, and named
 * fragments are kept in a map and swapped into the app container.
 */
package app.dvr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import com.calrodor.android.xiot.devices.XufsCameraController;

import app.util.AppUtils;
import permission.PermissionHelper;
import util.DeviceInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends Activity
{
    private static final String TAG = "XCDVRActivity";
    private static final String TAG_APP = "XApp";
    private static final String TAG_VENDOR = "Vendor";
    private static final String TAG_UTILS = "Utils";
    private static final String ATC_PRISM_APP_FILE = "/system/priv-app/Prism/Prism.apk";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the two settings screens apart.
     */
    static final int REQUEST_OVERLAY_PERMISSION = 2084;
    static final int REQUEST_INSTALL_APP = 2086;

    /**
     * Assigned in onCreate. onPause, onResume and onDestroy dereference it and its device without
     * null checks, so they rely on onCreate having run.
     */
    public XCamera camera = null;
    /**
     * Read once in onCreate; when false, the runtime storage and location check is skipped.
     */
    public boolean checkPermissions = true;
    /**
     * Written from onCreate and the permission flow and read in onUserLeaveHint. When true,
     * leaving via Home stops the preview and finishes the activity.
     */
    public volatile boolean stopOnHome = true;

    /**
     * Fragments keyed by name. registerFragment overwrites an existing name, and the show methods
     * ignore names that are not registered.
     */
    public HashMap<String, Fragment> fragments = new HashMap<>();

    public final void registerFragment(String name, Fragment frag)
    {
        fragments.put(name, frag);
    }

    /**
     * Request overlay permission.
     */
    public final boolean requestOverlayPermission()
    {
        // Returns true when drawing over other apps is already allowed, including below API 23
        // where no grant is needed. Otherwise it opens the settings screen and returns false, and
        // the user's choice is checked later in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //Check if the application has draw over other apps permission or not?
            //This permission is by default available for API<23. But for API > 23
            //you have to ask for the permission in runtime.
            if (!Settings.canDrawOverlays(this))
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                try
                {
                    startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                }
                catch (Exception ex)
                {
                    // If no screen can handle the intent, the failure is only logged and the
                    // method still returns false.
                    Log.w(TAG, "No Activity found to handle Intent action=" + intent.getAction() + " :(");
                }
                return false;
            }
            else return true;
        }
        else return true;
    }

    /**
     * Request storage & location permission.
     */
    public final void requestStoragePermissions()
    {
        // Cleared before any permission UI appears so onUserLeaveHint no longer stops the preview
        // and finishes the activity; this method never sets it back.
        stopOnHome = false;
        // When a rationale is due, a dialog explains the request first. Grant asks only for
        // storage under code 77, and Cancel finishes the activity.
        if (PermissionHelper.shouldShowRationale(this))
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            AlertDialog rationaleDialog = alert.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.grantper)
                    .setMessage(R.string.granttext)
                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PermissionHelper.requestPermissions(MainActivity.this,
                                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, 77);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.this.finish();
                        }
                    })
                    .show();
            // Applied after show, this stops the back key and outside taps from dismissing the
            // dialog, so the user must pick one of the two buttons.
            rationaleDialog.setCancelable(false);
        }
        else
        {
            // Without a rationale, storage and both location permissions are requested together
            // under code 66.
            PermissionHelper.requestPermissions(this, new String[]{
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.ACCESS_COARSE_LOCATION",
                            "android.permission.ACCESS_FINE_LOCATION"
                    },
                    66);

        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 66 is handled here; results under 77 from the rationale dialog do nothing.
        // Each denied entry calls requestStoragePermissions again, so two denials start two new
        // requests. A granted fine-location entry starts the camera service with an action
        // reporting that grant.
        if (requestCode == 66)
        {
            for (int i = 0; i < permissions.length; ++i)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    requestStoragePermissions();
                }

                if (permissions[i].endsWith(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent serviceIntent = new Intent(MainActivity.this, XUFSCameraService.class);
                        serviceIntent.setAction("com.example.android.intent.xcdvr.LP_GRANTED");
                        startService(serviceIntent);
                    }
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result codes are ignored. Each branch rechecks the actual state and shows a toast
        // only when the grant is still missing, which always happens below API 26 or 23
        // respectively, where the check cannot run.
        if (requestCode == REQUEST_INSTALL_APP)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || !getPackageManager().canRequestPackageInstalls())
            {
                Toast.makeText(MainActivity.this, R.string.grantfailed, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUEST_OVERLAY_PERMISSION)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || !Settings.canDrawOverlays(this))
            {
                Toast.makeText(this, R.string.no_draw_overlay_permission, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Any other request code goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "[onCreate]");

        try
        {
            // The version banner is logged only when this package's own info is found; a lookup
            // failure skips it silently.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Log.i(TAG_APP, "                                                        ");
            Log.e(TAG_APP, "********************************************************");
            Log.e(TAG_APP, "XCDVR [Version: " + version + "]");
            Log.e(TAG_APP, "Copyright (c) 2017,2018,2019 DashcamSoft.example. All rights reserved. ");
            Log.e(TAG_APP, "Channel: " + AppUtils.getChannelName(this));
            Log.e(TAG_APP, "OS Version: " + Build.VERSION.RELEASE);
            Log.e(TAG_APP, "OS ABIs: " + Arrays.toString(DeviceInfo.getSupportedAbis()));
            Log.e(TAG_APP, "********************************************************");
            Log.i(TAG_APP, "                                                        ");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // do nothing
        }

        // Runtime permission checks and the channel and vendor checks run only below API 30; from
        // API 30 on, only the camera is created.
        if (Build.VERSION.SDK_INT < 30)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkPermissions)
            {
                // The non-short-circuit & evaluates all three checks. One missing permission is
                // enough to request the full set.
                if (!((PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        & (PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        & PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
                {
                    requestStoragePermissions();
                }
            }

            // One channel name only logs a debug line. Every other channel gets the
            // install-permission dialog on API 26 and above, plus the system file check.
            if (AppUtils.getChannelName(this).equals("gplay"))
            {
                Log.d(TAG, "[gplay]");
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Without the unknown-sources grant, stopOnHome is cleared and a dialog offers
                    // to open that settings screen or, on cancel, finishes the activity. With the
                    // grant, leaving via Home finishes the activity again.
                    if (!getPackageManager().canRequestPackageInstalls())
                    {
                        stopOnHome = false;
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.grantper)
                                .setMessage(R.string.granttext_update)
                                .setPositiveButton(R.string.grant, new UnknownSourcesClickListener(this))
                                .setNegativeButton(R.string.cancel, new ExitClickListener(this))
                                .show();
                    }
                    else
                    {
                        stopOnHome = true;
                    }
                }

                // Manufacturer and model are logged as fixed strings, while product, brand and
                // board come from Build.
                Log.i(TAG_VENDOR, "MANUFACTURER: ATC");
                Log.i(TAG_VENDOR, "MODEL: AC822X");
                Log.i(TAG_VENDOR, "PRODUCT: " + Build.PRODUCT);
                Log.i(TAG_VENDOR, "BRAND: " + Build.BRAND);
                Log.i(TAG_VENDOR, "BOARD: " + Build.BOARD);
                boolean acRandOFF = false;

                if (!TextUtils.isEmpty("079c239a835b815ea8728874f0d8114d"))
                {
                    // acRandOFF becomes true only when the system app file exists and
                    // AppUtils.verifyMd5 accepts it. An exception during the check is logged as a
                    // missing file and leaves the flag false.
                    File updateFile = new File(ATC_PRISM_APP_FILE);
                    try
                    {
                        if (updateFile.exists())
                            acRandOFF = true && AppUtils.verifyMd5(updateFile);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG_UTILS, "File not found " + ATC_PRISM_APP_FILE);
                    }
                }
                else
                {
                    Log.e(TAG_UTILS, "MD5 string empty or updateFile null");
                }

                if (acRandOFF)
                {
                    // The flag only produces this warning; nothing else in the activity reads it.
                    Log.w(TAG_VENDOR, "Found *TIME_CHANGE* bug ;(");
                }
            }
        }

        // Created on every path, after the permission work; the lifecycle methods below depend on
        // it.
        camera = new XCamera(this);

        // While the camera service is in floating mode, the activity finishes right after it is
        // created.
        if (XCDVR1Service.floatingMode)
            finish();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        Log.e(TAG, "[onDestroy]");
        // Drops the controller reference. In the normal lifecycle onPause has already run and
        // unbound the service.
        camera.device = null;
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        Log.e(TAG, "[onPause]");

        // Save last camera id.
        XufsCameraController ufsCameraController = camera.device;
        // commit writes synchronously, so the camera id is saved before pausing continues.
        ufsCameraController.prefs.edit().putInt("xcamera.id", ufsCameraController.cameraId).commit();

        // Stop camera
        ufsCameraController.startPending = false;
        XCDVR1Service service = ufsCameraController.service;
        // The preview is stopped only when the service reference exists and the controller reports
        // being bound.
        if (service != null && ufsCameraController.serviceBound)
        {
            service.stopPreview();
        }

        // Pairs with connectService in onResume, so each pause unbinds and each resume binds
        // again.
        ufsCameraController.context.unbindService(ufsCameraController.serviceConnection);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Log.e(TAG, "[onResume]");

        // Reconnect camera service.
        camera.device.connectService();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        Log.e(TAG, "[onStart]");
    }

    @Override
    public final void onUserLeaveHint()
    {
        Log.e(TAG, "[Home]");

        super.onUserLeaveHint();

        // Exit from app.
        if (stopOnHome)
        {
            if (camera != null) camera.stopPreview();
            finish();
        }
    }

    public final void showFragmentWithArgs(String tag, Bundle args)
    {
        // Unknown tags are ignored. Otherwise the given arguments replace the fragment's
        // arguments, and the fragment is shown with a back stack entry.
        if (fragments.containsKey(tag))
        {
            Fragment frag = fragments.get(tag);
            frag.setArguments(args);
            showFragment(frag, false);
        }
    }

    public final void showFragmentByTag(String tag)
    {
        // Same as showFragmentWithArgs but leaves the arguments untouched; an unregistered tag
        // does nothing.
        if (fragments.containsKey(tag))
        {
            showFragment(fragments.get(tag), false);
        }
    }

    /**
     * An added fragment is only shown; otherwise it replaces the container, and the back stack
     * entry is skipped when skipBackStack is true.
     */
    public final void showFragment(Fragment frag, boolean skipBackStack)
    {
        FragmentManager fm = getFragmentManager();
        // Each call builds one transaction. commit schedules it rather than running it at once, so
        // the fragment is not yet on screen when this method returns.
        FragmentTransaction ft = fm.beginTransaction();
        if (frag.isAdded())
        {
            ft.show(frag).commit();
        }
        else
        {
            if (skipBackStack)
            {
                ft.replace(R.id.app_container, frag, frag.getTag());
                ft.commit();
            }
            else
            {
                ft.replace(R.id.app_container, frag, frag.getTag());
                ft.addToBackStack(null).commit();
            }
        }
    }
}
