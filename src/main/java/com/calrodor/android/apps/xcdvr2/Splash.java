/*
 * Shows a splash screen for three seconds before the main activity, but only while the static
 * shown flag is true. launchMainActivity clears that flag, so later launches in the same process
 * go straight to MainActivity. The splash image is swapped for a channel- or locale-specific one
 * only when the layout's ImageView carries the matching tag.
 */
package com.calrodor.android.apps.xcdvr2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.calrodor.android.apps.xcdvr11.R;

import app.files.SplashStarter;
import app.util.AppUtils;

import java.util.Locale;

public class Splash extends Activity {

    // While true the splash screen is shown before MainActivity starts.
    public static boolean shown = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // Skips the layout and timer entirely once the splash has been shown in this process.
        if (shown == false) 
        {
            launchMainActivity();
        }
        else 
        {
            setContentView(R.layout.activity_splash);
            ImageView logo = (ImageView)findViewById(R.id.splash_image);
          
        
            Locale curLocale = AppUtils.getLocale(this);
            String tag = (String)logo.getTag();
            
            // One channel keeps the layout's own image. Another channel, or a "CN" locale,
            // switches to gsj_splash_image, but only if the view's tag matches.
            if (AppUtils.getChannelName(this).equals("roga") ) 
            {
                
            }
            else if (AppUtils.getChannelName(this).equals("szsoba"))
            {
                if( tag != null && tag.equals("gsj_splash_image") )
                    logo.setImageResource(R.mipmap.gsj_splash_image);
            }
            else if (curLocale.getCountry().equals("CN")) 
            {
                if (tag != null && tag.equals("gsj_splash_image"))
                    logo.setImageResource(R.mipmap.gsj_splash_image);
            }

            // SplashStarter is posted on this thread's looper to run 3000 ms later.
            new Handler().postDelayed(new SplashStarter(this), 3000);
        }
    }

    public final void launchMainActivity() {
        Intent mainIntent = new Intent();
        String pName = getPackageName();
        // An explicit component within this package, so no intent resolution is involved.
        mainIntent.setComponent(new ComponentName(pName, "com.calrodor.android.apps.xcdvr2.MainActivity"));
        startActivity(mainIntent);
        // Static state lasts only for the process, so a new process shows the splash again.
        shown = false;
        // Finishing removes the splash from the back stack.
        finish();
    }
}
