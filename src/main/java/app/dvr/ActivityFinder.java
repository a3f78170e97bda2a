/*
 * Builds an intent for the first activity declared in this app's package info whose class is
 * MainActivity or a subclass of it. Any exception while reading the activities or loading a class
 * is printed and yields null. If no activity matches, an empty intent with no target is returned.
 */
package app.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ActivityFinder
{
    public static Intent findLaunchIntent(Context ctx)
    {
        try
        {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo actInfo : pi.activities)
            {
                Class activityClass = Class.forName(actInfo.name);
                if (MainActivity.class.isAssignableFrom(activityClass))
                {
                    return new Intent(ctx, activityClass);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return new Intent();
    }
}
