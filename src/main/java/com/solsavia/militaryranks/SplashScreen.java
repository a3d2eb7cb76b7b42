/*
 * Splash activity that shows SplashScreenFragment and may load a full-screen interstitial ad
 * before moving on to MainActivity. On first creation, buildInterstitialAd() decides from the
 * ad-block flag, network state and two preferences whether to skip the ad, and records that in
 * mSkipAd. showAd() then either shows a loaded ad or finishes and starts MainActivity directly.
 * When a shown ad closes, SplashAdListener finishes this activity and starts MainActivity.
 * Finishing stops the fragment's loading first.
 */
package com.solsavia.militaryranks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.militaryranks.settings.DatePreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

public class SplashScreen extends FragmentActivity {
	private static final String TAG = SplashScreen.class.getSimpleName();
	private SplashScreenFragment mSplashScreenFragment;
	private InterstitialAd mInterstitial;
	private boolean mSkipAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);
        // After recreation the fragment manager still holds the tagged fragment, so it is
        // reattached instead of a second copy being added.
        mSplashScreenFragment = (SplashScreenFragment)getSupportFragmentManager().findFragmentByTag("acronym");
		if(mSplashScreenFragment == null){
			mSplashScreenFragment = SplashScreenFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
	        .replace(R.id.content_frame, mSplashScreenFragment, "acronym")
	        .commit();
		}else{
			getSupportFragmentManager().beginTransaction()
			.attach(mSplashScreenFragment).commit();
		}

		// The ad is built only on first creation. After recreation mInterstitial stays null, so
		// showAd goes straight to MainActivity.
		if (savedInstanceState == null) {
			buildInterstitialAd();
		}
	}

	/**
	 * The ad is skipped when ads are blocked, the network is down, or the user has bought the
	 * ad-free item and turned ads off. Turning ads off without buying that item is undone, and the
	 * ad loads anyway.
	 */
	public void buildInterstitialAd() {
		if (!MilitaryRanks.IS_AD_BLOCK_ENABLED && MilitaryRanks
				.isNetworkAvailable(this)) {
			boolean isAdFree = InAppMarketFragmentActivity
					.getMarketPreference(this).getBoolean("comp", false);
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean adEnabled = preference.getBoolean("advertisement", true);
			if (isAdFree && !adEnabled) {
				((MilitaryRanks) getApplicationContext())
						.sendGlobalAnalyticEvent(new HitBuilders.EventBuilder(
								"Splash Screen",
								"Ad Free Request").setLabel("App Action").build());
				((MilitaryRanks) getApplicationContext())
						.sendLocalAnalyticEvent(new HitBuilders.EventBuilder(
								"Splash Screen",
								"Ad Free Request").setLabel("App Action").build());
				if (MilitaryRanks.DEBUG_LOGGING) {
					Log.d(TAG, "Ad Free Request");
				}
				mSkipAd = true;
			} else {
				// This case is reached only when adEnabled is false without the purchase. The
				// preference is written back to true so later launches also show ads.
				if (!isAdFree && !adEnabled) {
					((MilitaryRanks) getApplicationContext())
							.sendGlobalAnalyticEvent(new HitBuilders.EventBuilder(
									"Splash Screen",
									"Ad Request Without Key").setLabel("App Action")
									.build());
					((MilitaryRanks) getApplicationContext())
							.sendLocalAnalyticEvent(new HitBuilders.EventBuilder(
									"Splash Screen",
									"Ad Request Without Key").setLabel("App Action")
									.build());
					if (MilitaryRanks.DEBUG_LOGGING) {
						Log.d(TAG, "Ad Request Without Key");
					}
					preference.edit().putBoolean("advertisement", true).commit();
				}
				mInterstitial = new InterstitialAd(this);
				mInterstitial.setAdUnitId("YOUR_AD_UNIT_ID");

				AdRequest.Builder request = new AdRequest.Builder();
				request.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				if (preference.getBoolean("use_advertisement_gender", false)) {
					// The stored gender is a string, parsed with Integer.parseInt. Text that is
					// not a number throws NumberFormatException here.
					request.setGender(Integer.parseInt(preference.getString(
							"advertisement_gender", "0")));
				}
				
				if (preference.getBoolean("use_advertisement_birthday", false)) {
					request.setBirthday(DatePreference.getDateFor(preference,"advertisement_birthday").getTime());
				}	
				mSkipAd = false;

				mInterstitial.setAdListener(new SplashAdListener(this));
				mInterstitial.loadAd(request.build());
			}
		} else {
			mSkipAd = true;
		}
	}

	/**
	 * Falls back to MainActivity when the ad is skipped, was never built, or has not finished
	 * loading, so the splash never waits on the ad.
	 */
	public void showAd() {
		if (!mSkipAd && mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
		} else {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}
    
    @Override
    public void finish(){
		// Overridden so that every exit path, including the one from SplashAdListener, stops the
		// fragment's loading before the activity closes.
		mSplashScreenFragment.stopLoading();
    	super.finish();
    }

	/**
	 * Inner class, so it uses the outer activity's application context and startActivity for
	 * analytics and navigation.
	 */
	public class SplashAdListener extends AdListener {
		private Activity activity;

		public SplashAdListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onAdLoaded() {
			((MilitaryRanks) getApplicationContext())
					.sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Splash Screen",
							"Ad Loaded").setLabel("App Action").build());
			((MilitaryRanks) getApplicationContext())
					.sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Splash Screen",
							"Ad Loaded").setLabel("App Action").build());
			if (MilitaryRanks.DEBUG_LOGGING) {
				Log.d(TAG, "Ad Loaded");
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Error codes outside the four known ones leave the reason as an empty string in the
			// analytics event.
			String errorReason = "";
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			}
			((MilitaryRanks) getApplicationContext())
					.sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Splash Screen",
							"Ad Failed To Load").setLabel("Error")
							.set("Code", errorReason).build());
			((MilitaryRanks) getApplicationContext())
					.sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Splash Screen",
							"Ad Failed To Load").setLabel("Error")
							.set("Code", errorReason).build());
			// Nothing navigates here. A later showAd call finds isLoaded false and goes to
			// MainActivity.
			if (MilitaryRanks.DEBUG_LOGGING) {
				Log.d(TAG, "Error Cannot Load Ad");
			}
		}

		@Override
		public void onAdOpened() {
			((MilitaryRanks) getApplicationContext())
					.sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Splash Screen",
							"Ad Opened").setLabel("App Actions").build());
			((MilitaryRanks) getApplicationContext())
					.sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Splash Screen",
							"Ad Opened").setLabel("App Actions").build());
			if (MilitaryRanks.DEBUG_LOGGING) {
				Log.d(TAG, "Ad Opened");
			}
		}

		/**
		 * activity.finish() runs the overridden finish, which stops the fragment's loading before
		 * MainActivity starts.
		 */
		@Override
		public void onAdClosed() {
			activity.finish();
			startActivity(new Intent(activity, MainActivity.class));
		}

		@Override
		public void onAdLeftApplication() {
		}
	}
}
