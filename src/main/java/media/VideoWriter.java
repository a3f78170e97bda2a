package media;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Target of a "startrecord2" request: opening the writer opens (creates) the target file.
 */
public final class VideoWriter {
    public FileOutputStream output;

    public VideoWriter(String path) {
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
