/*
 * Drives a camera device through a bound Android service and turns its status updates and frames
 * into calls on the active XCamera. connectService starts and binds the service; when the
 * connection arrives, frameListener is installed as the service's static listener, an initial
 * command and a status request are sent, a preview that playFile asked for earlier is started, and
 * a queue-flushing thread is launched. Status updates are copied into the flag fields, passed to
 * the XCamera state listener and compared against lastState. Frames go to a waiting
 * ThumbnailReceiver or to the main or picture-in-picture renderer. Static helpers look for a named
 * file on volumes, mount points, fixed paths and /storage subdirectories.
 */
package com.calrodor.android.xiot.devices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.util.Log;
import android.util.StateSet;

import com.calrodor.android.media.VideoRenderer;
import com.calrodor.android.media.VideoSink;
import model.DeviceModel;
import service.FlushQueueRunnable;
import thumbnail.ThumbnailReceiver;
import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * XUFS camera controller.
 */
public final class XufsCameraController {

    /**
     * Used to open prefs and to start and bind the service in connectService.
     */
    public Context context;

    /**
     * connectService overwrites this from the "xcamera.id" preference, defaulting to 0.
     */
    public int cameraId = 0;

    /**
     * These flags only hold their initial values until the first onStatusChanged, which overwrites
     * ready, cardPresent and recording from the device status.
     */
    public boolean ready = true;
    public boolean recording = true;
    /**
     * Set by playFile and read by onServiceConnected; nothing in this class sets it back to false,
     * so every later connection also starts a preview.
     */
    public boolean startPending = false;
    public boolean cardPresent = false;

    public ArrayList<Runnable> pendingList = new ArrayList<>();
    /**
     * Set on connect and cleared on disconnect; playFile, getDeviceModel and requestStartRecording
     * check it for null.
     */
    public XUFSCameraService service;
    /**
     * Gates sendCommand; it changes together with service.
     */
    public boolean serviceBound = false;
    public SharedPreferences prefs;

    /**
     * onFrame casts thumbnailCallback to ThumbnailReceiver and onStatusChanged casts callback to
     * XCamera, so any other implementation assigned here throws ClassCastException.
     */
    public FrameCallback frameCallback;
    public ThumbnailCallback thumbnailCallback;
    public CameraCallback callback;
    public interface FrameCallback {
        void onFilesReceived(byte[] files);
    }
    public interface FileListListener extends FrameCallback {
    }
    public interface ThumbnailCallback {
    }
    public interface CameraCallback {
    }

    public interface CameraHost {
    }
    /**
     * Static and shared by every controller; while it is null, non-thumbnail frames are neither
     * rendered nor reported through notifyFrameRendered.
     */
    public static CameraHost activeCamera;

    /**
     * Only opens the preferences; connectService must be called before commands can be sent.
     */
    public XufsCameraController(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("xufscamera", Context.MODE_PRIVATE);
    }

    public XCDVR1Service.FrameListener frameListener = new XCDVR1Service.FrameListener() {
        @Override
        public void onStatusChanged() {
            // Reading the static status once into a local keeps every field below from the same
            // object.
            final XCDVR1Service.DeviceStatus status = XCDVR1Service.deviceStatus;

            Log.d("XUFSCamera", "onStatusChanged");
            ready = status.ready;
            cardPresent = status.cardPresent;
            recording = status.recording;
            if(callback != null) {
                Log.d("XUFSCamera", "mCallback.onStateChanged");
                // Holds only while callback is an XCamera; the listener receives "more than one
                // camera" as a boolean rather than the count.
                XCamera.CameraListener stateListener = ((XCamera) callback).stateCallback;
                if (stateListener != null) {
                    stateListener.onStateChanged(status.ready,
                        status.cardPresent, status.recording,
                        status.micOn, status.locked,
                        status.cameraCount > 1, status.wifiConnected);
                }
            }

            // Seven booleans become 0 or 1, followed by flipMode and brightness unchanged; ready,
            // card present, not recording, mic on, unlocked, one camera and wifi connected gives
            // [1,1,0,1,0,0,1,flipMode,brightness].
            int[] stateSet = new int[] {
                status.ready ? 1 : 0, status.cardPresent ? 1 : 0,
                status.recording ? 1 :0, status.micOn ? 1 : 0,
                status.locked ? 1 : 0, status.cameraCount > 1 ? 1 : 0,
                status.wifiConnected ? 1: 0, status.flipMode, status.brightness
            };

            Log.d("XUFSCamera", "mCallback.onStateChanged");
            // updateState stores the new array only when it differs; the result is only used for
            // logging here.
            if(updateState(stateSet) && callback != null) {
                Log.e("XUFSCamera", "state changed: " + Arrays.toString(lastState));
            }
        }

        @Override
        public void onFrame(VideoRenderer.I420Frame frame) {
            // The early return below keeps frames of this type away from both renderers and from
            // notifyFrameRendered.
            if(frame.frameType == 3) {
                // Thumbnail frame: hand the data to the waiting thumbnail receiver.
                if (thumbnailCallback != null) {
                    // The elapsed time of getData is measured only for the log line.
                    long start = System.currentTimeMillis();
                    byte[] data = frame.getData(6);
                    Log.e("XUFSCamera", "xcost: " + (System.currentTimeMillis() - start));
                    ThumbnailCallback thumbCallback = thumbnailCallback;
                    int width = frame.width;
                    int height = frame.height;
                    ThumbnailReceiver receiver = (ThumbnailReceiver) thumbCallback;
                    Log.d("GetThumbnail", "thumb: " + data.length);
                    // A count of zero means the latch was already released, so this thumbnail is
                    // dropped instead of replacing one the waiting thread may already have taken.
                    if (receiver.latch.getCount() == 0L) {
                        Log.w("GetThumbnail", "Already timeout!");
                    } else {
                        ThumbnailReceiver.Thumbnail thumbnail = new ThumbnailReceiver.Thumbnail(data, width, height);
                        Log.d("GetThumbnail", "notifyReceivedThumb");
                        // The thumbnail is stored before countDown because a CountDownLatch makes
                        // writes made before countDown visible to the thread returning from await.
                        receiver.thumbnail = thumbnail;
                        receiver.latch.countDown();
                    }
                }
                return;
            }

            CameraHost host = XufsCameraController.activeCamera;
            if (host != null) {
                XCamera camera = (XCamera) host;
                // A frame is sent to the secondary renderer only when it comes from the other
                // camera id, picture-in-picture is on and the model is not single-channel; every
                // other frame goes to the main renderer.
                if (camera.cameraId != frame.cameraId && camera.pipEnabled
                        && !DeviceModel.isSingleChannel(camera.device.getDeviceModel())) {
                    // Frame of the other camera goes to the secondary renderer.
                    if (XCamera.pipPreview != null) {
                        String model = camera.device.getDeviceModel();
                        // A null model or any model in this list skips picture-in-picture
                        // rendering entirely, and the frame is then not drawn anywhere.
                        if (model != null
                                ? !Arrays.asList(new String[]{"X-01", "X01", "X02", "X12", "X15", "WCA", "WCF", "H08",
                                "H15", "H16"}).contains(model) : false) {
                            int width = frame.width;
                            // setSize is called only when the size changes; frames at 1280x720
                            // followed by 640x360 trigger one resize, at the switch.
                            if (width != XCamera.pipWidth || frame.height != XCamera.pipHeight) {
                                XCamera.pipWidth = width;
                                // The static pip size is updated before setSize, so the next frame
                                // with the same size skips this branch.
                                int height = XCamera.pipHeight = frame.height;
                                XCamera.pipPreview.setSize(width, height);
                            }
                            XCamera.pipPreview.renderFrame(frame);
                        }
                    }
                } else {
                    // Also receives other-camera frames when picture-in-picture is off or the
                    // model is single-channel.
                    VideoSink.ResolutionListener renderer = XCamera.mainPreview;
                    if (renderer == null) {
                        Log.w("XCamera", "renderer == null :(");
                    } else {
                        int width = frame.width;
                        // Same resize-on-change rule as the secondary renderer, tracked through
                        // separate static width and height fields.
                        if (width != XCamera.previewWidth || frame.height != XCamera.previewHeight) {
                            XCamera.previewWidth = width;
                            renderer.setSize(width, XCamera.previewHeight = frame.height);
                        }
                        XCamera.mainPreview.renderFrame(frame);
                    }
                }

                // notifyFrameRendered runs after every non-thumbnail frame while a host exists,
                // even when the renderer was null or the frame was skipped.
                XufsCameraController controller = camera.device;
                if (controller != null) {
                    XCDVR1Service cameraService = controller.service;
                    if (cameraService != null) {
                        cameraService.notifyFrameRendered();
                    }
                }
            }
        }

        @Override
        public XufsCameraController getController() {
            // Lets the service reach the controller that owns this listener.
            return XufsCameraController.this;
        }
    };
    public CameraServiceConnection serviceConnection = new CameraServiceConnection();

    /**
     * StateSet.NOTHING is an empty int array, so the first nine-entry state always differs and is
     * stored.
     */
    public int lastState[] = StateSet.NOTHING;

    public final class CameraServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("XUFSCamera","connect service");
            // This cast sits outside the try block, so a binder of another type or a different
            // owner class throws from the callback instead of being logged.
            service = (XUFSCameraService) ((XCDVR1Service.LocalBinder) binder).getOwner();
            serviceBound = true;
            try {
                // The listener is held statically by the service class, so connecting a second
                // controller replaces the first one's listener.
                XCDVR1Service.frameListener = frameListener;

                Log.d("XUFSCameraService", "skip findDevice-->");
                // Sends the same command type and values as requestStartRecording, before the
                // status request.
                XUFSCameraService.sendCommand2(1, 0, 0, null);
                service.requestDeviceStatus();

                // startPending is set by playFile, so a preview requested before the
                // connection existed is started here once it does.
                if(startPending) {
                    service.startPreview();
                }

                // A new flush thread is started on every connection, so each reconnect adds
                // another one.
                Thread flushThread = new Thread(new FlushQueueRunnable(XufsCameraController.this));
                flushThread.start();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("XUFSCamera","disconnect service");
            // frameListener stays installed on the service class; only command sending stops,
            // since sendCommand then returns false.
            service = null;
            serviceBound = false;
        }
    }

    /**
     * Returns whether the file can be opened and read.
     */
    public static boolean isReadable(String path, String fileName) {
        // Reading one character catches cases that an existence check misses, such as a directory
        // or a file without read permission; try-with-resources closes the reader.
        try (FileReader fileReader = new FileReader(new File(path, fileName))) {
            fileReader.read();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * We check file exists & isFile()
     */
    public static String findValidFile(String path, String fileName) {
        // Stays null unless the file exists, can actually be read and has exactly the required
        // size.
        String ret = null;
        // check if is file.
        try {
            File file = new File(path, fileName);
            boolean canRead = false;
            if (file.exists() && file.canRead()) {
                try (FileReader fileReader = new FileReader(file.getAbsolutePath())) {
                    fileReader.read();
                    canRead = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // check size 300KB
            if(file.isFile() && file.length() == 640*480 && canRead) {
                ret = file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Searches in order: the volume list, the FAT entries from mount output, a fixed list of
     * paths, then each subdirectory of /storage; the first hit is returned and null means no
     * match. On each candidate a size-checked file on a mounted volume is preferred, and any
     * readable file at that location is accepted otherwise.
     */
    public static String findStoragePath(Context context, String fileName) {
        String[] mStorages = null;

        // explore getVolumes
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 - use the hidden getVolumePaths method.
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Method mtdGetVolumeList = sm.getClass().getMethod("getVolumePaths");
                mStorages = (String[]) mtdGetVolumeList.invoke(sm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                // use volumes & VolumeInfo to get it.
                Class storageVolumeClazz = Class.forName("android.os.storage.VolumeInfo");
                Class diskinfoClass = Class.forName("android.os.storage.DiskInfo");
                Method getDisk = storageVolumeClazz.getMethod("getDisk");
                Method getPath = storageVolumeClazz.getMethod("getPath");

                Method getVolumes = Class.forName("android.os.storage.StorageManager").getMethod("getVolumes");
                List lstVolumes = (List) getVolumes.invoke(sm);
                // Volumes whose getPath returns null leave a null entry in the array.
                mStorages = new String[lstVolumes.size()];
                for (int i = 0; i < lstVolumes.size(); i++) {
                    File filePath = (File) getPath.invoke(lstVolumes.get(i));
                    if (null != filePath) {
                        mStorages[i] = filePath.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A failed or skipped lookup leaves null, so the array becomes empty and the loop is
        // skipped.
        mStorages = (mStorages == null) ? new String[] {} : mStorages;
        for (String mStorage : mStorages) {
            if(AppUtils.isStorageMounted(context, mStorage)) {
                String validFile = findValidFile(mStorage, fileName);
                if(validFile != null) {
                    return validFile;
                }
            }

            // This fallback has no size check and also applies when the volume is not reported as
            // mounted.
            if (XufsCameraController.isReadable(mStorage, fileName)) {
                return new File(mStorage, fileName).getAbsolutePath();
            }
        }

        // explore the output of mount
        String validfile = null;
        if(validfile == null) {
            List items = new ArrayList();
            Process process = null;

            String tmpPath;
            String[] mountsArray;
            try {
                // Executes the mount command and reads its standard output line by line.
                process = Runtime.getRuntime().exec("mount");
                InputStream inputStream = process.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String str = "";

                while((str = bufferedReader.readLine()) != null) {
                    tmpPath = new String();

                    // only FAT mounts, skipping secure and asec ones
                    if(str.contains("secure") || str.contains("asec") || !str.contains("fat")) {
                        continue;
                    }

                    Log.d("Utils", "=" + str);
                    // Lines are split on single spaces; in "dev /mnt/a vfat rw" the second token
                    // is the mount point, while in "dev on /mnt/a type vfat" it is "on" and the
                    // third token is used.
                    String[] info = str.split(" ");
                    if(info != null && info.length > 1) {
                        if(!"on".equals(info[1])) {
                            items.add(info[1]);
                        } else {
                            Log.d("Utils", "volume:" + info[2]);
                            items.add(info[2]);
                        }
                    }
                }

                mountsArray = (String[])items.toArray(new String[items.size()]);
            } catch (Exception e) {
                // A failure at any point discards the mount points already collected.
                mountsArray = new String[] {};
            } finally {
                if (process != null) {
                    // Destroying the process in finally ends it whether or not the parsing
                    // succeeded.
                    process.destroy();
                }
            }

            // search over mounts on SDCards
            for (String mount : mountsArray) {
                if(AppUtils.isStorageMounted(context, mount)) {
                    String valid = XufsCameraController.findValidFile(mount, fileName);
                    if(valid != null) {
                        validfile = valid;
                        break;
                    }
                }

                if (XufsCameraController.isReadable(mount, fileName)) {
                    validfile = new File(mount, fileName).getAbsolutePath();
                    break;
                }
            }
        }

        if(validfile == null) {
            // These fixed locations are tried in order, the first readable file wins, and none of
            // them has a size check.
            if(XufsCameraController.isReadable("/mnt/usb_storage/USB_DISK0/udisk0", fileName)) {
                validfile = new File("/mnt/usb_storage/USB_DISK0/udisk0", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/usb_storage/USB_DISK0/udisk1", fileName)) {
                validfile = new File("/mnt/usb_storage/USB_DISK0/udisk1", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/usb_storage/USB_DISK1/udisk0", fileName)) {
                validfile = new File("/mnt/usb_storage/USB_DISK1/udisk0", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/usb_storage/USB_DISK1/udisk1", fileName)) {
                validfile = new File("/mnt/usb_storage/USB_DISK1/udisk1", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/usb_storage/USB_DISK2/udisk0", fileName)) {
                validfile = new File("/mnt/usb_storage/USB_DISK2/udisk0", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/usb_storage/USB_DISK2/udisk1", fileName)) {
                validfile = new File("/mnt/usb_storage/USB_DISK2/udisk1", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/media_rw/USB1", fileName)) {
                validfile = new File("/mnt/media_rw/USB1", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/media_rw/USB2", fileName)) {
                validfile = new File("/mnt/media_rw/USB2", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/media_rw/usb0", fileName)) {
                validfile = new File("/mnt/media_rw/usb0", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/media_rw/usb1", fileName)) {
                validfile = new File("/mnt/media_rw/usb1", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/udisk", fileName)) {
                validfile = new File("/mnt/udisk", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/udiskh", fileName)) {
                validfile = new File("/mnt/udiskh", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/storage/usb0", fileName)) {
                validfile = new File("/storage/usb0", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/storage/usb1", fileName)) {
                validfile = new File("/storage/usb1", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/mnt/media_rw/8478-0F92", fileName)) {
                validfile = new File("/mnt/media_rw/8478-0F92", fileName).getAbsolutePath();
            }
            else if(XufsCameraController.isReadable("/storage/8478-0F92", fileName)) {
                validfile = new File("/storage/8478-0F92", fileName).getAbsolutePath();
            }
        }


        // Last guess: /storage/
        if(validfile == null) {
            // check valid file, in another way:
            //  1 if fileName cannot be found from mounted points(mount, query mount status),
            //  2 Then search fileName at /storage/***
            // check items in /storage directory
            String path = "/storage";
            Log.d("Utils", "Path: " + path);
            File file = new File(path);
            File[] subDirs = file.listFiles();
            String[] dirs;
            // listFiles returns null when /storage is not a listable directory, which is treated
            // here as an empty list.
            if (subDirs == null) {
                dirs = new String[]{};
            } else {
                Log.d("Utils", "Size: " + subDirs.length);
                dirs = new String[subDirs.length];

                for (int i = 0; i < subDirs.length; i++) {
                    dirs[i] = path + "/" + subDirs[i].getName();
                }
            }

            for (String dir : dirs) {
                if(AppUtils.isStorageMounted(context, dir)) {
                    String valid2 = findValidFile(dir, fileName);
                    if(valid2 != null) {
                        validfile = valid2;
                        break;
                    }
                }

                if (isReadable(dir, fileName)) {
                    validfile = new File(dir, fileName).getAbsolutePath();
                    break;
                }
            }
        }

        // Null when every stage failed to find the file.
        return validfile;
    }

    /**
     * cameraId 0 leaves bit 14 clear, and any other value sets it; playType 1 sets bit 15 in
     * both cases. For example, fileNumber 1, cameraId 1 and playType 1 gives 1 | 0x4000 | 0x8000
     * = 0xC001. fileNumber must stay below 1<<14 so it does not overlap the flags.
     */
    public final void playFile(int playType, int fileNumber, int cameraId) {
        // The file number is combined with the flag bits 14 and 15.
        int val = fileNumber;
        if(cameraId == 0) {
            val |= (0 << 15);
            if(playType == 1) {
                val |= (1 << 15);
            }
        }
        else {
            val |= (1 << 14);
            if(playType == 1) {
                val |= (1 << 15);
            }
        }

        // sendCommand drops the command when the service is not bound; without a service the
        // preview is started by onServiceConnected, as startPending is set.
        sendCommand(6, val);
        // Set on every call, even when the service is already bound.
        startPending = true;

        // With a live service the preview starts at once; otherwise onServiceConnected starts it.
        if (service != null) {
            service.startPreview();
        }
        // Set on every call, whether or not the command or preview reached the service.
        XCDVR1Service.framePaused = true;
    }

    public final String getDeviceModel() {
        // An unbound controller reports "X-01", which is on onFrame's exclusion list, so no
        // picture-in-picture frame is drawn for it.
        return service != null ? XCDVR1Service.deviceModel : "X-01"; // Default model.
    }

    public final void connectService() {
        cameraId = prefs.getInt("xcamera.id", 0);
        Intent intent = new Intent("com.calrodor.xiot.device.xufscamera");
        intent.putExtra("startapp", false);
        intent.putExtra("floating", false);
        // The Intent copy constructor builds a new intent from the result of resolveServiceIntent.
        intent = new Intent(AppUtils.resolveServiceIntent(context, intent));

        // From Android O on, a service must be started with startForegroundService when it may run
        // in the background, and it then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // Binding is asynchronous; service and serviceBound are set only once onServiceConnected
        // runs.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns whether the command was passed on; value 0 and a null argument are always sent as
     * the third and fourth parameters.
     */
    public final boolean sendCommand(int type, int val) {
        if (serviceBound) {
            XUFSCameraService.sendCommand2(type, val, 0, null);
            return true;
        }
        return false;
    }

    /**
     * Stores the caller's array itself rather than a copy, so changing it afterwards also changes
     * lastState; with lastState [1,0] and newState [1,1] it returns true and keeps [1,1].
     */
    public final boolean updateState(int[] newState) {
        Log.d("XUFSCamera", "---- " + Arrays.toString(lastState));
        Log.d("XUFSCamera", "++++ " + Arrays.toString(newState));
        if(!Arrays.equals(lastState, newState)) {
            this.lastState = newState;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks service rather than serviceBound, and sends command type 1 with all-zero values.
     */
    public final void requestStartRecording() {
        if(service != null) {
            Log.d("XUFSCamera", "send start-rec command.");
            XUFSCameraService.sendCommand2(1, 0, 0, null);
        }
    }

    public interface SessionListener {

    }
}
