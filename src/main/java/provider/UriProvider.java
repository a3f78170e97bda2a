package provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Builds content URIs for files served by a BaseProvider under the given authority:
 * content://<authority><absolute file path>.
 */
public final class UriProvider {
	public final String authority;

	private UriProvider(String authority) {
		this.authority = authority;
	}

	public static UriProvider forAuthority(Context context, String authority) {
		return new UriProvider(authority);
	}

	public final Uri getUriForFile(File file) {
		// Every character of the path except '/' is percent-encoded, so "/a b" becomes "/a%20b".
		return new Uri.Builder().scheme("content").authority(this.authority)
				.encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
	}
}
