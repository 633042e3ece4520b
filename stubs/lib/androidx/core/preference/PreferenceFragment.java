// Stand-in for androidx.core.preference.PreferenceFragment (no such androidx class is served): an androidx
// Fragment that shows a preference screen inflated from XML in a list, saved to the default shared
// preferences, and hands each click on a preference to onPreferenceTreeClick.
package androidx.core.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    public PreferenceFragment() {
        super();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        if (mPreferenceManager == null)
            mPreferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
        mPreferenceScreen = mPreferenceManager.inflateFromResource(requireActivity(), preferencesResId, mPreferenceScreen);
        listenToClicks(mPreferenceScreen);
        if (mList != null)
            mPreferenceScreen.bind(mList);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    private void listenToClicks(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference clicked) {
                    return onPreferenceTreeClick(mPreferenceScreen, clicked);
                }
            });
            if (preference instanceof PreferenceGroup)
                listenToClicks((PreferenceGroup) preference);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setId(android.R.id.list);
        if (mPreferenceScreen != null)
            mPreferenceScreen.bind(mList);
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /** Called when a preference is clicked; true when the click was handled. */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }
}
