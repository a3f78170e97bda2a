/*
 * Base fragment whose helper returns the host activity cast to MainActivity.
 */
package app.files;

import android.app.Fragment;

import app.dvr.MainActivity;

public class BaseFragment extends Fragment {

    public final MainActivity getPlaybackHost() {
        return (MainActivity) getActivity();
    }

}
