package media;

import android.graphics.ImageFormat;

import com.calrodor.android.xiot.devices.XUFSCameraService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Target of a "startrecord2" request: opening the writer opens (creates) the target file; the frames written to it
 * are stored one after another, each a JPEG after its 4-byte big-endian length, until the requested seconds are over.
 */
public final class VideoWriter {
    private final String path;
    private final long endTime;
    private DataOutputStream out;

    public VideoWriter(String path, int seconds) {
        this.path = path;
        // 1000L keeps the product in long; 60 seconds ends recording 60000 ms after construction.
        endTime = System.currentTimeMillis() + seconds * 1000L;
        try {
            // When the file fails to open, out stays null and every writeFrame returns false.
            out = new DataOutputStream(new FileOutputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes a YV12 frame; false once the time is over or the file failed, the file then being closed. */
    public boolean writeFrame(byte[] frame, int width, int height) {
        if (out == null) {
            return false;
        }
        try {
            if (System.currentTimeMillis() < endTime) {
                // A temporary "<path>.jpg" is written next to the target for each frame and
                // deleted once it is copied.
                File jpeg = new File(path + ".jpg");
                // 90 is the JPEG quality passed to the encoder.
                XUFSCameraService.nativeCompressToJpegFile(frame, width, height, 90, ImageFormat.YV12, jpeg.getPath());
                // The whole JPEG is read into memory; its length is cast to int.
                byte[] data = new byte[(int) jpeg.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(jpeg))) {
                    in.readFully(data);
                }
                jpeg.delete();
                // The 4-byte big-endian length tells a reader where each frame's JPEG ends.
                out.writeInt(data.length);
                out.write(data);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the time is over or a write failed. out is then set to null, so later calls
        // return false at once.
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
        return false;
    }
}
