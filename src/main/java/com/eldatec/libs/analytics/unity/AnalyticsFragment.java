package com.eldatec.libs.analytics.unity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/** Fragment that starts and ends an Analytics session when its Activity starts/stops.
 */
public class AnalyticsFragment extends Fragment {
    private static final String TAG = "AnalyticsFragment";

    @Override
    public void onStart() {
        // The session starts only once Init has set the wrapper's manager; before that, start and
        // stop are skipped.
        super.onStart();
        if (AnalyticsWrapper.instance != null) {
            AnalyticsWrapper.instance.startSession(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AnalyticsWrapper.instance != null) {
            AnalyticsWrapper.instance.endSession(getActivity());
        }
    }

    /**
     * Attaches this fragment to the specified activity.
     * @param activity the activity of the fragment.
     */
    public static void attach(Activity activity) {
        // The fixed tag lets a second attach find the fragment that is already there, so each
        // Activity gets at most one session fragment.
        FragmentManager manager = activity.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(TAG);

        // Attach only if it wasn't already attached
        if (fragment == null) {
            fragment = new AnalyticsFragment();
            manager.beginTransaction().add(fragment, TAG).commit();
        }
    }
}
