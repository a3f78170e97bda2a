/*
 * AsyncTask that runs GpsHelper.loadLocation with the given context on a background thread. Its
 * "ok" result is ignored when it finishes.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.gps.GpsHelper;

public final class ContextTask extends AsyncTask<Void, Void, String> {

    public final Context context;

    public ContextTask(Context context) {
        this.context = context;
    }

    @Override
    public final void onPostExecute(String result) {
        // The result is not used.
    }

    @Override
    public final String doInBackground(Void... params) {
        GpsHelper.loadLocation(context);
        return "ok";
    }

}
