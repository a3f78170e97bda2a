/*
 * Static helpers for runtime permissions. A request is made only on API 23 and up and lets the
 * Activity prepare first if it implements PermissionRequestListener.
 */
package permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

public final class PermissionHelper extends Activity {

	public interface PermissionRequestListener {
		void beforeRequest();
	}

	public static void requestPermissions
			(Context context, String[] permissions, int requestCode) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The context must be an Activity; any other context throws ClassCastException here.
			Activity activity = (Activity) context;
			if (activity instanceof PermissionRequestListener) {
				((PermissionRequestListener)activity).beforeRequest();
			}

			// Below API 23 nothing is requested, so callers must not expect a result callback
			// there.
			activity.requestPermissions(permissions, requestCode);
		}
	}
	
	public static int checkPermission(Context context, String permission) {
		// Checks the permission for this process and uid, and returns
		// PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}

	@TargetApi (Build.VERSION_CODES.M)
	public static boolean shouldShowRationale(Activity activity) {
		// Asks only about WRITE_EXTERNAL_STORAGE, whatever was requested before, and needs API 23
		// or later.
		return activity.shouldShowRequestPermissionRationale(
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
}
