/*
 * Dialog button handler that finishes the activity it was given. MainActivity uses it as the
 * cancel button of its install-permission dialog.
 */
package app.dvr;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public ExitClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
