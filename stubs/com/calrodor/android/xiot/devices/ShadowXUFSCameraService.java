// Stand-in for the native libraries jpeg-turbo and xufscamera and the USB dashcam behind them, which can't be had
// here: a Robolectric shadow of XUFSCameraService's native methods (src/test/resources/robolectric.properties lists it
// under shadows= and the class under instrumentedPackages=, so the class's System.loadLibrary does nothing). Only the
// native methods the app calls.
//
// The camera is set up by system properties, read as it runs:
//   xufscamera.attached  "false": no camera on the USB bus (default: the camera, USB 1B3F:8301, is attached)
//   xufscamera.card      a folder standing for the camera's SD card; unset or no such folder: no card
//   xufscamera.cameras   "2": a rear camera is plugged into the dashcam too
//   xufscamera.wifi      the SSID of the WiFi the camera has joined; unset: no WiFi
// The card: <card>/FRONT and <card>/REAR (front and rear camera) hold MOVInnnn.avi (videos), LOCKnnnn.avi (locked
// videos) and PICTnnnn.jpg (pictures), numbered per folder, videos apart from pictures. A file's time is its
// last-modified time (for a video, its start). A video is this camera's own stream: one frame a second, each a
// 4-byte big-endian length and a JPEG.
//
// sendCommand2 queues a command; the camera answers over the read pipe: readCamera, on the reading thread, carries out
// the queued commands, handing replies to the service's receiveData (a requested frame to renderFrame), then gives
// renderFrame one frame: 1280x720 from the front camera, or every other read 720x480 from the rear one when there
// are two. Commands (arg1 is the param):
//   9 status: the bits receiveData decodes: 1 card, 2 recording, 4 locked (the clip being recorded), 8 card
//     error (card folder not writable), 32 microphone on (DeviceStatus.micOn, the live view's mic icon), 64 two
//     cameras, 2048 WiFi. The camera also sends it unasked when it changes.
//   29 firmware (model and version, a C string); 240 the SSID (with WiFi only); 1/2 recording on/off (needs a
//   writable card); 3 a picture from each camera; 4 lock the clip being recorded; 12 clip length in minutes (0: one
//   clip); 13 microphone on/off; 17 format the card; 19 set the clock (data yy mm dd hh mi ss); 39 brightness
//   0..100, which 60 answers; 58 the frame of a time (data yy mm dd hh mi ss ...): param 1 then that frame (type 2),
//   0 when no video holds it, -1 with no card.
// The file commands address a file by its number, bit 14 for the rear camera, bit 15 for a picture:
//   5 lists a folder's videos (or pictures with bit 15), answered "MOVI0001.avi_yyyyMMddHHmmss,...,<count>" (the time
//   from character 13); 20 deletes (not a locked video; with bit 15 a picture), 21 locks (MOVI -> LOCK) and 22 unlocks
//   a video, of the camera listed last; 10 answers one small frame of the file (type 3, a thumbnail; 10 is the number
//   the app's ThumbnailLoader chose); 6 plays the file: from then on the frames come from it, a second of video per second,
//   until 8 stops; 23 answers the video's length in seconds, 7 pauses or resumes, 48 seeks to param seconds, 30 and 31
//   play forward or backward at param + 1 times the speed. Other commands are taken without an answer.
// sendGPSData2 keeps the GPS text (gpsText). nativeCompressToJpegFile writes a JPEG of a planar frame: Y, V, U for
// ImageFormat.YV12, else Y, U, V.
package com.calrodor.android.xiot.devices;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Looper;

import com.calrodor.android.media.VideoRenderer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(value = XUFSCameraService.class, isInAndroidSdk = false)
public class ShadowXUFSCameraService extends ShadowService {

    static final String FIRMWARE = "H06V1.0.0";
    static final int[][] BARS = {{180, 128, 128}, {162, 44, 142}, {131, 156, 44}, {112, 72, 58},
            {84, 184, 198}, {65, 100, 212}, {35, 212, 114}, {16, 128, 128}};

    /** The GPS text last sent to the camera. */
    public static volatile String gpsText;

    static volatile boolean opened;
    static XCDVR1Service session;
    static Thread reader;
    static final ConcurrentLinkedQueue<Object[]> commands = new ConcurrentLinkedQueue<>();
    // the camera's state, kept on the reading thread
    static boolean recording, locked, audio;
    static int brightness, clipMinutes, lastStatus, reads;
    static long clockOffset, nextRead;
    static final Clip[] clips = new Clip[2];
    static final byte[][] lastFrame = new byte[2][], bars = new byte[2][], buffers = new byte[2][];
    static final int[] band = new int[2];
    static int listed;
    static Playback playback;

    static final class Picture {
        byte[] yuv;
        int width, height;
    }

    static final class Playback {
        File file;
        int cam, rate = 1, length, shown = -1;
        double second;
        boolean paused;
        long tick = System.nanoTime();
        Picture picture;
    }

    static final class Clip {
        File file;
        long start, written;
        int frames;
        boolean locked;
    }

    static boolean attached() {
        return !"false".equals(System.getProperty("xufscamera.attached"));
    }

    static File card() {
        String path = System.getProperty("xufscamera.card");
        return path != null && new File(path).isDirectory() ? new File(path) : null;
    }

    static int cameras() {
        return "2".equals(System.getProperty("xufscamera.cameras")) ? 2 : 1;
    }

    static String wifi() {
        return System.getProperty("xufscamera.wifi");
    }

    /** The camera's clock. */
    static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * A service left from an earlier run (an earlier Robolectric test) finds no device: only the current app does, as
     * the main thread knows it or, off it, the current service (Robolectric's application is asked on its thread only).
     */
    static boolean current(Context context) {
        XCDVR1Service service = XCDVR1Service.instance;
        Object app = Looper.getMainLooper().isCurrentThread() ? RuntimeEnvironment.getApplication()
                : service != null ? service.getApplicationContext() : null;
        return context.getApplicationContext() == app;
    }

    @Implementation
    protected static int getXUFSDevice(Context context, String path) {
        return attached() && current(context) ? 1 : 0;
    }

    /** Opening powers the camera up from the USB port: like a dashcam, it records from then on when it has a card. */
    @Implementation
    protected static int openCamera(String path, Context ctx) {
        if (!attached() || !current(ctx)) {
            return 0;
        }
        session = XCDVR1Service.instance;
        reader = Thread.currentThread();
        commands.clear();
        playback = null;
        locked = false;
        recording = card() != null && card().canWrite();
        audio = true;
        brightness = 50;
        clipMinutes = 3;
        clockOffset = 0;
        lastStatus = status();
        opened = true;
        return 1;
    }

    @Implementation
    protected static void closeCamera() {
        if (Thread.currentThread() != reader) {
            return;
        }
        stopRecording();
        opened = false;
    }

    @Implementation
    protected static int sendCommand2(int command, int arg1, int arg2, byte[] data) {
        if (!opened || !attached()) {
            return 0;
        }
        commands.add(new Object[] {command, arg1, data});
        return 1;
    }

    @Implementation
    protected static int sendGPSData2(int deviceType, int deviceAddress, int command, byte[] data) {
        if (!opened || !attached()) {
            return 0;
        }
        gpsText = new String(data);
        return 1;
    }

    @Implementation
    protected static int readCamera(int state) {
        XCDVR1Service service = XCDVR1Service.instance;
        if (!opened || !attached() || service != session || Thread.currentThread() != reader) {
            return 0;
        }
        long wait = nextRead - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        nextRead = System.nanoTime() + 33_000_000L;
        for (Object[] c; (c = commands.poll()) != null; ) {
            answer(service, (Integer) c[0], (Integer) c[1], (byte[]) c[2]);
        }
        if (recording && card() == null) {
            stopRecording();
        }
        int status = status();
        if (status != lastStatus) {
            service.receiveData(9, lastStatus = status, null, 0);
        }
        int cam = cameras() == 2 && reads % 2 == 1 ? 1 : 0;
        byte[] yuv = lastFrame[cam] = pattern(cam, reads++);
        if (recording) {
            record(cam, yuv);
        }
        Picture played = playback != null ? played() : null;
        service.renderFrame(played != null ? frame(playback.cam, 0, played.yuv, played.width, played.height)
                : frame(cam, 0, yuv, width(cam), height(cam)));
        return 1;
    }

    @Implementation
    protected static boolean nativeCompressToJpegFile(byte[] yuvFrame, int w, int h, int jpegQuality, int pix, String jpegFilename) {
        if (yuvFrame == null || jpegFilename == null || yuvFrame.length < w * h * 3 / 2) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(jpegFilename)) {
            writeJpeg(yuvFrame, w, h, pix == ImageFormat.YV12, jpegQuality, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void answer(XCDVR1Service service, int command, int param, byte[] data) {
        File card = card();
        switch (command) {
            case 9:
                service.receiveData(9, lastStatus = status(), null, 0);
                break;
            case 29:
                service.receiveData(29, 0, (FIRMWARE + "\0").getBytes(), 0);
                break;
            case 240:
                if (wifi() != null) {
                    service.receiveData(240, 0, wifi().getBytes(), 0);
                }
                break;
            case 1:
                recording = card != null && card.canWrite();
                break;
            case 2:
                stopRecording();
                break;
            case 3:
                for (int cam = 0; card != null && cam < cameras(); cam++) {
                    File dir = dir(cam);
                    File picture = new File(dir, String.format("PICT%04d.jpg", next(dir, "PICT")));
                    byte[] yuv = lastFrame[cam] != null ? lastFrame[cam] : pattern(cam, reads);
                    try (OutputStream out = new FileOutputStream(picture)) {
                        writeJpeg(yuv, width(cam), height(cam), false, 90, out);
                    } catch (IOException e) {
                        continue;
                    }
                    picture.setLastModified(now());
                }
                break;
            case 4:
                locked = recording;
                for (Clip clip : clips) {
                    if (clip != null) {
                        clip.locked = locked;
                    }
                }
                break;
            case 12:
                clipMinutes = param;
                break;
            case 13:
                audio = param != 0;
                break;
            case 17:
                stopRecording();
                for (int cam = 0; card != null && cam < 2; cam++) {
                    File[] files = dir(cam).listFiles();
                    for (File file : files != null ? files : new File[0]) {
                        file.delete();
                    }
                }
                break;
            case 19:
                if (data != null && data.length >= 6) {
                    clockOffset = time(data) - System.currentTimeMillis();
                }
                break;
            case 39:
                if (param >= 0 && param <= 100) {
                    brightness = param;
                }
                break;
            case 60:
                service.receiveData(60, brightness, null, 0);
                break;
            case 58:
                if (card == null) {
                    service.receiveData(58, -1, null, 0);
                    break;
                }
                Picture found = null;
                long time = data != null && data.length >= 6 ? time(data) : 0;
                for (File video : files(0, false)) {
                    if (found == null && time >= video.lastModified()) {
                        found = picture(clipFrame(video, (int) ((time - video.lastModified()) / 1000)), 0);
                    }
                }
                service.receiveData(58, found != null ? 1 : 0, null, 0);
                if (found != null) {
                    service.renderFrame(frame(0, 2, found.yuv, found.width, found.height));
                }
                break;
            case 5:
                listed = (param & 0x4000) != 0 ? 1 : 0;
                StringBuilder list = new StringBuilder();
                File[] listing = card == null ? new File[0] : files(listed, (param & 0x8000) != 0);
                for (File file : listing) {
                    list.append(file.getName()).append('_')
                            .append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(file.lastModified()))).append(',');
                }
                service.receiveData(5, listing.length, list.append(listing.length).toString().getBytes(), listed);
                break;
            case 20:
            case 21:
            case 22:
                File file = card == null ? null : file(param | (listed == 1 ? 0x4000 : 0));
                String name = file == null ? "" : file.getName();
                Clip clip = clips[listed] != null && clips[listed].file.equals(file) ? clips[listed] : null;
                if (clip != null) {   // the clip being recorded: it can only be locked
                    clip.locked |= command == 21;
                    locked |= command == 21 && listed == 0;
                } else if (command == 20 && file != null && !name.startsWith("LOCK")) {
                    file.delete();
                } else if (command == 21 && name.startsWith("MOVI") || command == 22 && name.startsWith("LOCK")) {
                    file.renameTo(new File(file.getParentFile(), (command == 21 ? "LOCK" : "MOVI") + name.substring(4)));
                }
                break;
            case 10:
                File thumbnailed = card == null ? null : file(param);
                Picture thumbnail = thumbnailed == null ? null
                        : picture(thumbnailed.getName().startsWith("PICT") ? read(thumbnailed) : clipFrame(thumbnailed, 0), 320);
                if (thumbnail != null) {
                    service.renderFrame(frame((param & 0x4000) != 0 ? 1 : 0, 3, thumbnail.yuv, thumbnail.width, thumbnail.height));
                }
                break;
            case 6:
                File played = card == null ? null : file(param);
                playback = null;
                if (played != null) {
                    playback = new Playback();
                    playback.file = played;
                    playback.cam = (param & 0x4000) != 0 ? 1 : 0;
                    playback.length = played.getName().startsWith("PICT") ? 0 : frames(played);
                }
                break;
            case 23:
                if (playback != null && playback.length > 0) {
                    service.receiveData(23, playback.length, null, playback.cam);
                }
                break;
            case 7:
                if (playback != null) {
                    played();
                    playback.paused = !playback.paused;
                }
                break;
            case 8:
                playback = null;
                break;
            case 48:
                if (playback != null) {
                    played();
                    playback.second = Math.max(0, Math.min(param, playback.length - 1));
                }
                break;
            case 30:
            case 31:
                if (playback != null) {
                    played();
                    playback.rate = command == 30 ? param + 1 : -(param + 1);
                }
                break;
            default:
                break;
        }
    }

    static int status() {
        File card = card();
        int status = card == null ? 0 : card.canWrite() ? 1 : 1 | 8;
        status |= recording ? 2 : 0;
        status |= locked ? 4 : 0;
        status |= audio ? 32 : 0;
        status |= cameras() == 2 ? 64 : 0;
        status |= wifi() != null ? 2048 : 0;
        return status;
    }

    /** Adds one frame a second to the camera's clip, starting a new clip every clipMinutes. */
    static void record(int cam, byte[] yuv) {
        Clip clip = clips[cam];
        if (clip != null && clipMinutes > 0 && clip.frames >= clipMinutes * 60) {
            close(cam);
            clip = null;
            locked &= cam != 0;
        }
        if (clip == null) {
            File dir = dir(cam);
            clip = clips[cam] = new Clip();
            clip.file = new File(dir, String.format("MOVI%04d.avi", next(dir, "MOVI", "LOCK")));
            clip.start = now();
            clip.locked = locked;
        } else if (System.currentTimeMillis() - clip.written < 1000) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(clip.file, true))) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            writeJpeg(yuv, width(cam), height(cam), false, 80, jpeg);
            out.writeInt(jpeg.size());
            jpeg.writeTo(out);
        } catch (IOException e) {
            return;
        }
        clip.frames++;
        clip.written = System.currentTimeMillis();
        clip.file.setLastModified(clip.start);
    }

    static void close(int cam) {
        Clip clip = clips[cam];
        clips[cam] = null;
        if (clip != null && clip.locked) {
            File locked = new File(clip.file.getParentFile(), "LOCK" + clip.file.getName().substring(4));
            if (clip.file.renameTo(locked)) {
                locked.setLastModified(clip.start);
            }
        }
    }

    static void stopRecording() {
        close(0);
        close(1);
        recording = locked = false;
    }

    static File dir(int cam) {
        File dir = new File(card(), cam == 0 ? "FRONT" : "REAR");
        dir.mkdirs();
        return dir;
    }

    /** The next file number in the folder among the names with these prefixes. */
    static int next(File dir, String... prefixes) {
        int next = 1;
        String[] names = dir.list();
        for (String name : names != null ? names : new String[0]) {
            for (String prefix : prefixes) {
                if (name.matches(prefix + "\\d{4}\\..*")) {
                    next = Math.max(next, Integer.parseInt(name.substring(4, 8)) + 1);
                }
            }
        }
        return next;
    }

    /** The camera's videos (or pictures) in number order. */
    static File[] files(int cam, boolean pictures) {
        File[] files = dir(cam).listFiles((dir, name) -> name.matches(pictures ? "PICT\\d{4}\\.jpg" : "(MOVI|LOCK)\\d{4}\\.avi"));
        files = files != null ? files : new File[0];
        Arrays.sort(files, (a, b) -> a.getName().substring(4).compareTo(b.getName().substring(4)));
        return files;
    }

    /** The file a number addresses (bit 14 rear camera, bit 15 picture), or null. */
    static File file(int address) {
        int number = address & 0x3fff;
        for (File file : files((address & 0x4000) != 0 ? 1 : 0, (address & 0x8000) != 0)) {
            if (Integer.parseInt(file.getName().substring(4, 8)) == number) {
                return file;
            }
        }
        return null;
    }

    /** The picture being played now: a video moves on by its rate in seconds each second. */
    static Picture played() {
        Playback p = playback;
        long now = System.nanoTime();
        if (!p.paused && p.length > 0) {
            p.second = Math.max(0, Math.min(p.length - 1, p.second + p.rate * (now - p.tick) / 1e9));
        }
        p.tick = now;
        int index = (int) p.second;
        if (index != p.shown) {
            p.shown = index;
            p.picture = picture(p.length > 0 ? clipFrame(p.file, index) : read(p.file), 0);
        }
        return p.picture;
    }

    /** A JPEG as a planar I420 picture, scaled down to the width when one is given; null if it is none. */
    static Picture picture(byte[] jpeg, int width) {
        try {
            BufferedImage image = jpeg != null ? ImageIO.read(new ByteArrayInputStream(jpeg)) : null;
            if (image == null) {
                return null;
            }
            if (width > 0 && image.getWidth() > width) {
                BufferedImage scaled = new BufferedImage(width, image.getHeight() * width / image.getWidth() / 2 * 2, BufferedImage.TYPE_INT_RGB);
                scaled.createGraphics().drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
                image = scaled;
            }
            Picture picture = new Picture();
            picture.yuv = toI420(image);
            picture.width = image.getWidth();
            picture.height = image.getHeight();
            return picture;
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] read(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The number of frames (seconds) in a clip. */
    static int frames(File clip) {
        int frames = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(clip))) {
            for (; ; frames++) {
                in.skipNBytes(in.readInt());
            }
        } catch (IOException e) {
            return frames;
        }
    }

    /** The JPEG of the clip's frame at this second, or null. */
    static byte[] clipFrame(File clip, int second) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(clip))) {
            for (int i = 0; ; i++) {
                int length = in.readInt();
                if (i == second) {
                    byte[] jpeg = new byte[length];
                    in.readFully(jpeg);
                    return jpeg;
                }
                in.skipNBytes(length);
            }
        } catch (IOException e) {
            return null;
        }
    }

    static long time(byte[] d) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + d[0], d[1] - 1, d[2], d[3], d[4], d[5]);
        return calendar.getTimeInMillis();
    }

    static int width(int cam) {
        return cam == 0 ? 1280 : 720;
    }

    static int height(int cam) {
        return cam == 0 ? 720 : 480;
    }

    /** Colour bars (reversed on the rear camera) with a white band moving down, drawn into the camera's buffer. */
    static byte[] pattern(int cam, int n) {
        int w = width(cam), h = height(cam), rows = h / 20;
        if (bars[cam] == null) {
            bars[cam] = bars(cam, w, h);
            buffers[cam] = bars[cam].clone();
        }
        byte[] yuv = buffers[cam];
        System.arraycopy(bars[cam], band[cam] * w, yuv, band[cam] * w, Math.min(rows, h - band[cam]) * w);
        band[cam] = n * 4 % h;
        Arrays.fill(yuv, band[cam] * w, Math.min(h, band[cam] + rows) * w, (byte) 235);
        return yuv;
    }

    static byte[] bars(int cam, int w, int h) {
        int y = w * h;
        byte[] yuv = new byte[y * 3 / 2];
        for (int x = 0; x < w; x++) {
            int[] bar = BARS[(cam == 0 ? x : w - 1 - x) * 8 / w];
            yuv[x] = (byte) bar[0];
            yuv[y + x / 2] = (byte) bar[1];
            yuv[y + y / 4 + x / 2] = (byte) bar[2];
        }
        for (int row = 1; row < h; row++) {
            System.arraycopy(yuv, 0, yuv, row * w, w);
        }
        for (int row = 1; row < h / 2; row++) {
            System.arraycopy(yuv, y, yuv, y + row * w / 2, w / 2);
            System.arraycopy(yuv, y + y / 4, yuv, y + y / 4 + row * w / 2, w / 2);
        }
        return yuv;
    }

    static VideoRenderer.I420Frame frame(int cam, int type, byte[] yuv, int w, int h) {
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame();
        int y = w * h;
        frame.width = w;
        frame.height = h;
        frame.cameraId = cam;
        frame.frameType = type;
        frame.yuvStrides = new int[] {w, w / 2, w / 2};
        frame.yuvPlanes = new ByteBuffer[] {ByteBuffer.wrap(yuv, 0, y).slice(),
                ByteBuffer.wrap(yuv, y, y / 4).slice(), ByteBuffer.wrap(yuv, y + y / 4, y / 4).slice()};
        return frame;
    }

    static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }

    static void writeJpeg(byte[] yuv, int w, int h, boolean vFirst, int quality, OutputStream out) throws IOException {
        int y = w * h, u0 = vFirst ? y + y / 4 : y, v0 = vFirst ? y : y + y / 4;
        int[] rgb = new int[y];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = j / 2 * (w / 2) + i / 2;
                int l = yuv[j * w + i] & 0xff, u = (yuv[u0 + c] & 0xff) - 128, v = (yuv[v0 + c] & 0xff) - 128;
                rgb[j * w + i] = clamp(l + 1.402f * v) << 16 | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u);
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(quality, 100)) / 100f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    static byte[] toI420(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight(), y = w * h;
        byte[] yuv = new byte[y * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int rgb = image.getRGB(i, j), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                yuv[j * w + i] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if (j % 2 == 0 && i % 2 == 0) {
                    int c = j / 2 * (w / 2) + i / 2;
                    yuv[y + c] = (byte) clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                    yuv[y + y / 4 + c] = (byte) clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                }
            }
        }
        return yuv;
    }
}
