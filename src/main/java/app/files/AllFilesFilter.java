/*
 * Filter that accepts every file name, so a listing through it includes everything.
 */
package app.files;

import java.io.File;
import java.io.FilenameFilter;

public final class AllFilesFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return true;
    }
}
