/*
 * Drives the settings screen under Robolectric, reached as a user would reach it from
 * MainActivity's menu. The @Before step captures the intent that the menu starts. Each test either
 * builds Settings from that intent or hands it back to MainActivity as a finished result. Checks
 * go through the default SharedPreferences, the dialogs Robolectric records, and the static
 * MilitaryRanks.DEBUG_LOGGING. idle() runs posted main-looper work before each check.
 */
package com.solsavia.militaryranks.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;

import com.solsavia.militaryranks.MainActivity;
import com.solsavia.militaryranks.MilitaryRanks;
import com.solsavia.militaryranks.R;
import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;
    private MainActivity main;
    private Intent settingsIntent;

    @Before
    public void openSettingsFromMain() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that MainActivity posted during setup before the menu is clicked.
        idle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Kept for building Settings and, in mainFollowsSettingsWhileOpen, for delivering the
        // result back to MainActivity.
        settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());
    }

    @After
    public void reset() {
        // DEBUG_LOGGING is static, so mainFollowsSettingsWhileOpen would otherwise leave it true
        // for later tests.
        MilitaryRanks.DEBUG_LOGGING = false;
    }

    // Headers, fragment gate, summaries, and the ad switch gated by the purchase.
    @Test
    public void advertisementPage() {
        Settings headers = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
        assertEquals("Advertisement", ((PreferenceActivity.Header) headers.getListAdapter().getItem(0)).getTitle(headers.getResources()));
        assertEquals("Other", ((PreferenceActivity.Header) headers.getListAdapter().getItem(1)).getTitle(headers.getResources()));
        // Exactly these two headers, in this order.
        assertEquals(2, headers.getListAdapter().getCount());
        assertTrue(headers.isValidFragment(AdvertisementPreferenceFragment.class.getName()));
        assertTrue(headers.isValidFragment(OtherPreferenceFragment.class.getName()));
        // isValidFragment decides which class names EXTRA_SHOW_FRAGMENT may open;
        // openAdvertisementPage relies on the advertisement page being accepted.
        assertFalse(headers.isValidFragment(PreferenceFragment.class.getName()));

        PreferenceFragment fragment = openAdvertisementPage();
        Activity page = fragment.getActivity();
        assertEquals("Male", fragment.findPreference("advertisement_gender").getSummary());
        // commit() writes synchronously, and the summary follows "1" to Female without reopening
        // the page, so the fragment reacts to the stored value.
        prefs.edit().putString("advertisement_gender", "1").commit();
        assertEquals("Female", fragment.findPreference("advertisement_gender").getSummary());
        assertEquals(DatePreference.getDateForString(prefs, "advertisement_birthday"),
                fragment.findPreference("advertisement_birthday").getSummary());

        // The first Switch in the page's view tree is taken as the advertisement switch.
        Switch adSwitch = find(fragment.getView(), Switch.class);
        long now = SystemClock.uptimeMillis();
        // With no purchase recorded, an ACTION_UP sent straight to the touch listener is consumed
        // and opens the purchase dialog.
        assertTrue(shadowOf(adSwitch).getOnTouchListener().onTouch(adSwitch, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.ad_free_purchase_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the started activity is read.
        idle();
        assertEquals(InAppMarketFragmentActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Storing true under comp in the market preferences makes the app treat the ad-free item
        // as bought.
        InAppMarketFragmentActivity.getMarketPreference(page).edit().putBoolean("comp", true).commit();
        // A full down/up pair through dispatchTouchEvent, so the Switch handles the tap as a real
        // touch.
        adSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        adSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // No new dialog appears, and the stored advertisement value is now false; the default of
        // true makes a missing key fail.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getBoolean("advertisement", true));
    }

    // Birthday: absent gives 1990-01-01; a picked date is stored as yyyy-MM-dd and read back.
    @Test
    public void datePreference() {
        PreferenceFragment fragment = openAdvertisementPage();
        // No value is stored yet, so the 1990-01-01 default is returned.
        Calendar absent = DatePreference.getDateFor(prefs, "advertisement_birthday");
        assertEquals(1990, absent.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, absent.get(Calendar.MONTH));
        assertEquals(1, absent.get(Calendar.DAY_OF_MONTH));

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Clicks every row whose item is a DatePreference, which opens its date dialog.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof DatePreference) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        assertEquals(1990, picker.getYear());
        // Calendar.MAY is month 4, yet the stored string is 2001-05-09, so the month is saved
        // one-based, with month and day zero-padded.
        picker.updateDate(2001, Calendar.MAY, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2001-05-09", prefs.getString("advertisement_birthday", null));
        Calendar picked = DatePreference.getDateFor(prefs, "advertisement_birthday");
        assertEquals(2001, picked.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, picked.get(Calendar.MONTH));
        assertEquals(9, picked.get(Calendar.DAY_OF_MONTH));
    }

    // MainActivity re-inits the ad and follows debug only until Settings returns.
    @Test
    public void mainFollowsSettingsWhileOpen() {
        // Settings has not returned yet, so committing false reads back as true: MainActivity
        // still follows the preference and restores it.
        prefs.edit().putBoolean("advertisement", false).commit();
        assertTrue(prefs.getBoolean("advertisement", false));
        prefs.edit().putBoolean("debug", true).commit();
        // The static flag follows the debug preference at once.
        assertTrue(MilitaryRanks.DEBUG_LOGGING);

        // Delivering RESULT_OK for the captured intent ends that following: afterwards, debug
        // writes no longer reach the flag, and advertisement writes are no longer undone.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        prefs.edit().putBoolean("debug", false).commit();
        assertTrue(MilitaryRanks.DEBUG_LOGGING);
        prefs.edit().putBoolean("advertisement", false).commit();
        assertFalse(prefs.getBoolean("advertisement", true));
    }

    /**
     * Copies the captured intent and names the advertisement fragment, so Settings opens that page
     * directly; the page is taken as the fragment manager's first fragment.
     */
    private PreferenceFragment openAdvertisementPage() {
        Intent intent = new Intent(settingsIntent)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AdvertisementPreferenceFragment.class.getName());
        Settings page = Robolectric.buildActivity(Settings.class, intent).setup().get();
        idle();
        return (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first view of the
     * given type, or null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the Robolectric main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
