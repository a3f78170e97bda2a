package com.calrodor.android.apps.xcdvr2;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

public class FloatingViewService extends Service
{
	public Button windowButton;

	@Override
	public final IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		//check if the user has already granted
		//the Draw over other apps permission
		if (Settings.canDrawOverlays(this) && windowButton == null)
		{
			WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

			windowButton = new Button(getApplicationContext());
			windowButton.setText("Floating Window");
			windowButton.setBackgroundColor(Color.BLUE);

			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// TYPE_APPLICATION_OVERLAY is required from Android O on, where TYPE_SYSTEM_ALERT is
			// no longer accepted for overlays from apps.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else
			{
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
			//Specify the view position
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.format = PixelFormat.RGBA_8888;
			params.gravity = Gravity.LEFT | Gravity.TOP;        //Initially view will be added to top-left corner
			// Fixed 1920 by 100 pixel bar, not scaled to the actual display size.
			params.width = 1920;
			params.height = 100;
			params.x = 0;
			params.y = 0;
			// The button is added on the first start command only and removed in onDestroy.
			mWindowManager.addView(windowButton, params);
		}
		// Without the overlay permission nothing is shown and the service still returns the
		// default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (windowButton != null)
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(windowButton);
	}
}
