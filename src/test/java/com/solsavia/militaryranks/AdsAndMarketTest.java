/*
 * Robolectric tests of the ad banner, the purchase screen and the analytics switch. Activities are
 * started through LaunchApp so the splash has loaded data first, and idle() drains the main looper
 * after each step. State is driven by writing SharedPreferences and the static flags on
 * MilitaryRanks and InAppBillingService. reset puts those statics back after every test, and
 * assertBanner is the shared check for the offline banner.
 */
package com.solsavia.militaryranks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdsAndMarketTest {

    @After
    public void reset() {
        // Static fields outlive a test in the same JVM, so without this a paid answer or a blocker
        // flag would leak into the next test.
        InAppBillingService.setPurchaseAnswerForTest(false);
        MilitaryRanks.IS_AD_BLOCK_ENABLED = false;
        MilitaryRanks.ANALYTIC_LOGGING = true;
    }

    // Offline banner -> market; unpaid answer keeps comp false, a paid one sets it.
    @Test
    public void buyFromOfflineBanner() throws Exception {
        Activity main = LaunchApp.start(LaunchApp.startFromLauncher());
        idle();
        ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppMarketFragmentActivity.class.getName(), intent.getComponent().getClassName());

        Activity market = LaunchApp.start(intent);
        idle();
        // On the market screen the banner itself is expected to be hidden.
        assertEquals(View.GONE, market.findViewById(R.id.adView).getVisibility());
        TextView status = (TextView) market.findViewById(R.id.status);
        SharedPreferences marketPrefs = InAppMarketFragmentActivity.getMarketPreference(market);
        // The fake billing answer is still false here, so this first click must report an unpaid
        // purchase and leave the flag unset.
        market.findViewById(R.id.buy).performClick();
        assertEquals(market.getString(R.string.purchase_not_completed), status.getText().toString());
        assertFalse(marketPrefs.getBoolean("comp", false));

        InAppBillingService.setPurchaseAnswerForTest(true);
        market.findViewById(R.id.buy).performClick();
        assertEquals(market.getString(R.string.purchase_completed), status.getText().toString());
        assertTrue(marketPrefs.getBoolean("comp", false));
    }

    // initAds: failed load -> banner; purchase + off -> hidden; off without purchase -> back on; blocker/offline -> banner at once.
    @Test
    public void initAdsBranches() throws Exception {
        Activity main = LaunchApp.start(LaunchApp.startFromLauncher());
        idle();
        AdView ad = (AdView) main.findViewById(R.id.adView);
        assertBanner(ad);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        SharedPreferences market = InAppMarketFragmentActivity.getMarketPreference(main);
        // With the purchase recorded and ads switched off, initAds is expected to hide the view
        // and add nothing.
        market.edit().putBoolean("comp", true).commit();
        prefs.edit().putBoolean("advertisement", false).commit();
        ad.removeAllViews();
        MilitaryRanks.initAds(ad, main);
        idle();
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());

        // Ads are still off but there is no purchase: the preference is expected back on at once,
        // while the banner appears only after the looper drains.
        market.edit().putBoolean("comp", false).commit();
        MilitaryRanks.initAds(ad, main);
        assertTrue(prefs.getBoolean("advertisement", false));
        assertEquals(0, ad.getChildCount());
        idle();
        assertBanner(ad);

        // With the blocker flag set, the banner is expected without any idle() call.
        MilitaryRanks.IS_AD_BLOCK_ENABLED = true;
        ad.removeAllViews();
        MilitaryRanks.initAds(ad, main);
        assertBanner(ad);

        MilitaryRanks.IS_AD_BLOCK_ENABLED = false;
        // A null active network simulates being offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.removeAllViews();
        MilitaryRanks.initAds(ad, main);
        assertBanner(ad);
    }

    // Send methods reach the tracker unless the analytics preference is off.
    @Test
    public void analyticsGate() {
        MilitaryRanks app = (MilitaryRanks) RuntimeEnvironment.getApplication();
        ShadowLog.clear();
        // Sends are observed through the "Tracker" log tag.
        app.setScreenView("x");
        assertFalse(ShadowLog.getLogsForTag("Tracker").isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("analytics", false).commit();
        // onCreate runs again after the preference is written; the following sends are expected to
        // log nothing.
        app.onCreate();
        ShadowLog.clear();
        app.setScreenView("x");
        app.sendGlobalAnalyticEvent(new HashMap<String, String>());
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
    }

    private static void assertBanner(AdView ad) {
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        // The banner is a ViewGroup whose first child is the TextView holding the offline text.
        assertEquals(ad.getContext().getString(R.string.offline_ad),
                ((TextView) ((ViewGroup) ad.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
