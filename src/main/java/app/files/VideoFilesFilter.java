/*
 * Accepts names ending in .mp4 in any letter case, so CLIP.MP4 also passes.
 */
package app.files;

import java.io.File;
import java.io.FilenameFilter;

public final class VideoFilesFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".mp4");
    }
}
