/*
 * Shows the advertisement settings screen from an XML resource and keeps its widgets in step with
 * the default SharedPreferences. onViewCreated looks up three preferences into fields, attaches a
 * touch guard to the switch and sets the initial gender and birthday summaries. A change listener
 * is registered in onStart and removed in onStop, so while the screen is started it refreshes
 * those summaries and the checked states of the switch and two checkboxes. onViewCreated runs
 * before onStart, so the fields the listener uses are already set when it can first fire. The
 * touch guard stops the switch from being toggled unless the market preference "comp" is true, and
 * shows a purchase dialog instead.
 */
package com.solsavia.militaryranks.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.solsavia.militaryranks.MilitaryRanks;
import com.solsavia.militaryranks.R;
import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;

import org.jraf.android.backport.switchwidget.Switch;
import org.jraf.android.backport.switchwidget.SwitchPreference;

public class AdvertisementPreferenceFragment extends PreferenceFragment {
    
    private final String TAG = AdvertisementPreferenceFragment.class.getSimpleName();
    
    private Preference mBirthday;
    private Preference mGender;
    private Preference mSwitch;
    
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and an
     * anonymous listener with no other reference could be garbage collected. Keys other than the
     * five handled here are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("advertisement_birthday")) {
                mBirthday.setSummary(DatePreference.getDateForString(sharedPreferences, key));
            } else if (key.equals("advertisement_gender")) {
                // A stored value of "0", or a missing value, shows the male string, and any other
                // value shows female. For example, "1" gives R.string.female.
                mGender.setSummary(sharedPreferences.getString(key, "0").equals("0") ? R.string.male : R.string.female);
            } else if (key.equals("advertisement")) {
                ((SwitchPreference) mSwitch).setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("use_advertisement_birthday")) {
                ((CheckBoxPreference) findPreference("use_advertisement_birthday")).setChecked(sharedPreferences.getBoolean(key, false));
            } else if (key.equals("use_advertisement_gender")) {
                ((CheckBoxPreference) findPreference("use_advertisement_gender")).setChecked(sharedPreferences.getBoolean(key, false));
            }
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because readAgain is false, XML defaults are written only the first time, so values the
        // user has already chosen are not overwritten.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_advertisement, false);
        addPreferencesFromResource(R.xml.pref_advertisement);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ((MilitaryRanks)getActivity().getApplication()).setScreenView("Advertisement Preference Page");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSwitch = (SwitchPreference) findPreference("advertisement");
        mGender = findPreference("advertisement_gender");
        mBirthday =  findPreference("advertisement_birthday");
        ((SwitchPreference) mSwitch).setOnBindListener(new SwitchPreference.OnBindViewListener() {

            @Override
            public void onBindView(Switch switchPref) {
                switchPref.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The purchase flag is read on every touch event, so a purchase completed
                        // elsewhere takes effect on the next touch without reopening the screen.
                        final boolean adFreeEnabled = InAppMarketFragmentActivity.getMarketPreference(getActivity()).getBoolean("comp", false);
                        // Returning true consumes the event, so the Switch never sees the release
                        // and does not toggle. Returning false lets the normal toggle happen once
                        // the ad-free purchase exists.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!adFreeEnabled) {
                                Settings.showPurchaseDialog(getActivity(), R.string.ad_free_purchase_dialog_title, R.string.ad_free_purchase_dialog_message);
                                return true;
                            } else {
                                return false;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (adFreeEnabled) {
                                return false;
                            }
                            return true;
                        }
                        return false;
                    }
                    
                });
            }
            
        });
        // Sets the summaries here because the change listener reports only later changes, not the
        // values already stored.
        mGender.setSummary(prefs.getString("advertisement_gender", "0").equals("0") ? R.string.male : R.string.female);
        mBirthday.setSummary(DatePreference.getDateForString(prefs, "advertisement_birthday"));
    }
    
}
