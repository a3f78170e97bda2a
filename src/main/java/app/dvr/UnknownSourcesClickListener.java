/*
 * Positive button of MainActivity's install-permission dialog. It opens the system screen where
 * the user can let this app install packages from unknown sources, then dismisses the dialog.
 */
package app.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public UnknownSourcesClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The package URI makes the settings screen open on this app's own entry instead of the
        // full list.
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        // The result comes back to onActivityResult under REQUEST_INSTALL_APP, where the grant is
        // checked.
        activity.startActivityForResult(intent, MainActivity.REQUEST_INSTALL_APP);
        dialog.dismiss();
    }
}
