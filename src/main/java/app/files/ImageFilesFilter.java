/*
 * Accepts names ending in .jpg in any letter case, so PHOTO.JPG passes too.
 */
package app.files;

import java.io.File;
import java.io.FilenameFilter;

public final class ImageFilesFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".jpg");
    }
}
