/*
 * Shows the miscellaneous settings screen from the pref_other resource and keeps four checkboxes
 * in step with the default SharedPreferences. A change listener is registered in onStart, when the
 * page name is also recorded on the application object, and removed in onStop. Between those two
 * calls, any change to one of the four keys, even one made elsewhere in the app, updates the
 * matching checkbox's checked state.
 */
package com.solsavia.militaryranks.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.militaryranks.MilitaryRanks;
import com.solsavia.militaryranks.R;

public class OtherPreferenceFragment extends PreferenceFragment {
    
    private final String TAG = OtherPreferenceFragment.class.getSimpleName();
    
    /**
     * Held in a field so that a strong reference exists, because SharedPreferences keeps
     * registered listeners only weakly. Each handled key is looked up as a CheckBoxPreference by
     * the same name, so the XML must declare each of them as a checkbox.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // If the value is absent, "debug" falls back to false and the other three keys fall
            // back to true. Keys not listed here are ignored.
            if (key.equals("debug")) {
                ((CheckBoxPreference) findPreference(key)).setChecked(sharedPreferences.getBoolean(key, false));
            } else if (key.equals("check_for_updates")) {
                ((CheckBoxPreference) findPreference(key)).setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("analytics")) {
                ((CheckBoxPreference) findPreference(key)).setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("support_development")) {
                ((CheckBoxPreference) findPreference(key)).setChecked(sharedPreferences.getBoolean(key, true));
            }
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, the XML defaults are stored only on first use and never overwrite
        // values already saved.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_other, false);
        addPreferencesFromResource(R.xml.pref_other);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MilitaryRanks)getActivity().getApplication()).setScreenView("Other Preference Page");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Paired with the unregister call in onStop, so the listener touches preference widgets
        // only while the fragment is started.
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
}
