/*
 * Serves read-only the files named by a URI's path. getType maps the file name's extension to a
 * MIME type, openFile opens the file in the requested mode, and query reports its name and size in
 * one row. insert, delete and update always throw.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only file provider: a URI from provider.UriProvider carries the file's path, which is served
 * as it stands.
 */
public class BaseProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * getPath returns the decoded path, undoing UriProvider's Uri.encode, so a file named "a
	 * b.jpg" comes back with its space.
	 */
	public static File fileOf(Uri uri) {
		return new File(uri.getPath());
	}

	@Override
	public String getType(Uri uri) {
		// The extension is taken after the last dot and lower-cased, so Clip.MP4 is looked up as
		// mp4; a name without a dot, or an extension the lookup does not know, gives
		// application/octet-stream.
		String name = fileOf(uri).getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String ext = name.substring(dot + 1).toLowerCase();
			if (ext.equals("apk"))
				return "application/vnd.android.package-archive";
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (mime != null)
				return mime;
		}
		return "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = fileOf(uri);
		// A null projection stands for name and size; any other requested column is left null in
		// the single row.
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
				row[i] = file.getName();
			else if (OpenableColumns.SIZE.equals(projection[i]))
				row[i] = file.length();
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only provider");
	}
}
