/*
 * Holds the state of one floating overlay window: the window manager and root view it uses,
 * preferences, the camera service, a GL view and the current video size. setResolution stores a
 * new size and reports it to a shared listener. closeWindow commits preferences and removes the
 * root view on the main thread, while hideWindow only makes the view invisible. The fields are
 * public and start null or at defaults, and the methods use them without null checks.
 */
package app.dvr;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.view.XGLView;
import com.calrodor.android.xiot.devices.XUFSCameraService;

public final class FloatingWindow
{
	public WindowManager windowManager = null;
	public SharedPreferences prefs = null;

	public XUFSCameraService camera = null;

    /**
     * Static, so one listener serves every instance, and it stays null until assigned.
     */
    public static com.calrodor.android.media.VideoSink.ResolutionListener resolutionListener = null;
	
	public void setResolution(int w, int h)
	{
        // Only a real change is stored and reported. Starting from 1280x720, setResolution(1280,
        // 720) does nothing, while (1920, 1080) updates both fields and notifies the listener.
        if (w != width || h != height)
        {
            width = w;
            height = h;

            if (resolutionListener != null)
                resolutionListener.setSize(w, h);
        }
	}
	
    public View rootView = null;
    public int width = 1280;
    public int height = 720;
	
	public XGLView glView = null;
	
	public void closeWindow()
	{
		try
		{
			// commit runs synchronously on the calling thread before the view removal is
			// scheduled.
			prefs.edit().commit();

            // The background step is empty, so the removal runs in onPostExecute on the main
            // thread once the task finishes. Any error from removeViewImmediate is swallowed.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        if (rootView != null)
                        {
                            windowManager.removeViewImmediate(rootView);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }.execute();
		}
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	public void hideWindow()
	{
		prefs.edit().commit();
        // The view stays attached to the window manager and is only made invisible. A null
        // rootView throws here.
        rootView.setVisibility(View.INVISIBLE);
	}
}
