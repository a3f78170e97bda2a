package media;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Target of a "startrecord2" request: opening the writer opens (creates) the target file.
 */
public final class VideoWriter {
    public VideoWriter(String path) {
        try {
            new FileOutputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
