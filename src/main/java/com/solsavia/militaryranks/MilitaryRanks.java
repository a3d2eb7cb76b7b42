/*
 * Application object holding app-wide services plus the analytics and ad helpers that activities
 * call. onCreate builds the database handler and image loader, then copies the debug and analytics
 * flags from default preferences into static fields and scans the hosts file to set the ad-block
 * flag. The static helpers read those fields, so they rely on onCreate having run. Trackers are
 * built lazily per TrackerName and cached, and each send method does nothing while analytics
 * logging is off. initAds decides between hiding the banner, loading a real ad, or showing an
 * offline ad that opens the in-app market.
 */
package com.solsavia.militaryranks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.solsavia.militaryranks.data.DatabaseHandler;
import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.militaryranks.lazylist.ImageLoader;
import com.solsavia.militaryranks.settings.DatePreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MilitaryRanks extends Application {
	private static final String TAG = MilitaryRanks.class.getSimpleName();
	
	/**
	 * Request code given to the Play services error dialog, so the activity can recognise the
	 * result of that resolution.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * These static defaults hold only until onCreate overwrites them. The ad-block flag is
	 * computed once at startup and never refreshed.
	 */
	public static boolean DEBUG_LOGGING = false;
	public static boolean IS_AD_BLOCK_ENABLED = false;
	public static boolean ANALYTIC_LOGGING = true;
	
	private DatabaseHandler mDatabase;
	/**
	 * Public, and also returned by getImageLoader, so callers may reach the same instance either
	 * way.
	 */
	public ImageLoader mImageLoader;
	
	//Used For Analytics
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mDatabase = new DatabaseHandler(this);
		mImageLoader = new ImageLoader(this, 140);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG_LOGGING = settings.getBoolean("debug", false);
		// The analytics flag must be loaded before isAdBlockEnabled runs, because that method
		// sends events that check the flag.
		ANALYTIC_LOGGING = settings.getBoolean("analytics", true);
		IS_AD_BLOCK_ENABLED = isAdBlockEnabled();
	}
	
	public DatabaseHandler getDatabase() {
		return mDatabase;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	/**
	 * Synchronized so that two threads asking for the same name cannot each build and store a
	 * tracker, since the HashMap itself is unsynchronised. The app tracker is created from a
	 * property ID string, and the global and ecommerce trackers from XML configurations.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker("UA-XXXXXXXX-X"):
							  (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker):
							  analytics.newTracker(R.xml.ecommerce_tracker);
			mTrackers.put(trackerId, tracker);
		}
		return mTrackers.get(trackerId);
	}
	
	/**
	 * The screen name is set on the shared app tracker itself, so later hits sent through that
	 * tracker carry it as well.
	 */
	public void setScreenView(String name) {
		if (ANALYTIC_LOGGING) {
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.setScreenName(name);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	/**
	 * Local events go to the app tracker and global events to the global tracker. Callers in this
	 * file usually send the same event to both.
	 */
	public void sendLocalAnalyticEvent(Map<String, String> params) {
		if (ANALYTIC_LOGGING) {
			getTracker(TrackerName.APP_TRACKER).send(params);
		}
	}
	
	public void sendGlobalAnalyticEvent(Map<String, String> params) {
		if (ANALYTIC_LOGGING) {
			getTracker(TrackerName.GLOBAL_TRACKER).send(params);
		}
	} 
	
	public void sendECommerceEvent(Map<String, String> params) {
		if (ANALYTIC_LOGGING) {
			getTracker(TrackerName.ECOMMERCE_TRACKER).send(params);
		}
	}
	
	/**
	 * Social, timing and exception events all go to the app tracker, the same destination as local
	 * events; only the params the caller builds differ.
	 */
	public void sendSocialAnalyticEvent(Map<String, String> params) {
		if (ANALYTIC_LOGGING) {
			getTracker(TrackerName.APP_TRACKER).send(params);
		}
	}
	
	public void sendTimingAnalyticEvent(Map<String, String> params) {
		if (ANALYTIC_LOGGING) {
			getTracker(TrackerName.APP_TRACKER).send(params);
		}
	} 
	
	public void sendExceptionAnalyticEvent(Map<String, String> params) {
		if (ANALYTIC_LOGGING) {
			getTracker(TrackerName.APP_TRACKER).send(params);
		}
	} 
	
	/**
	 * Any hosts-file line containing "admob" or "adsense" counts as ad blocking, including comment
	 * lines, since this is a plain substring match. The first match returns true at once after
	 * reporting to both trackers.
	 */
	public boolean isAdBlockEnabled() {
		try {
			String line = null;
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			
			while ((line = in.readLine()) != null) {
				if (line.contains("admob") || line.contains("adsense")) {
					in.close();
					if (DEBUG_LOGGING) {
						Log.d(TAG, "Ad Block Enabled");
					}
					sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Block Enabled")
														.setLabel("App Action")
														.build());
					sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Block Enabled")
														.setLabel("App Action")
														.build());
					return true;
				}
			}
			// Reached only when no line matched, so the method falls through to return false.
			in.close();
		} catch (Exception e) {
			if (DEBUG_LOGGING) {
				Log.e(TAG, "", e);
			}
			sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Unable To Read Host File")
												.setLabel("Error")
												.build());
			sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Unable To Read Host File")
												.setLabel("Error")
												.build());
		}
		return false;
	}
	
	/**
	 * Builds a plain-text block of build and device fields, meant for appending to a support email
	 * body. If the package lookup fails, only the Version line is omitted and the remaining lines
	 * are still added.
	 */
	public String getDeviceInfoForSupportEmail() {
		StringBuilder info = new StringBuilder();
		
		//Blank lines above the device info
		info.append("\n");
		info.append("\n");
		info.append("\n");
		info.append("\n");
		info.append("\n");
		info.append("\n");
		info.append("\n");
		
		info.append("======================");
		info.append("\n");
		info.append("IsTablet: " + getResources().getBoolean(R.bool.isTablet) + '\n');
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			info.append("Version: " + pInfo.versionName + "\n");
		} catch (PackageManager.NameNotFoundException e) {
			if (DEBUG_LOGGING) {
				Log.e(TAG, "", e);
			}
		}
		info.append("OS Version: " + System.getProperty("os.version") + "\n");
		info.append("Device: " + Build.DEVICE + "\n");
		info.append("Model: " + Build.MODEL + "\n");
		info.append("Brand: " + Build.BRAND + "\n");
		info.append("Display: " + Build.DISPLAY + "\n");
		info.append("Hardware: " + Build.HARDWARE + "\n");
		info.append("Manufacturer: " + Build.MANUFACTURER + "\n");
		info.append("ID: " + Build.ID + "\n");
		info.append("Serial: " + Build.SERIAL + "\n");
		info.append("User: " + Build.USER + "\n");
		info.append("Host: " + Build.HOST + "\n");
		info.append("Product: " + Build.PRODUCT + "\n");
		// This prints the numeric API level (for example 19) and, unlike the earlier lines, adds
		// no trailing newline.
		info.append("Version Release: " +  Build.VERSION.SDK_INT);
		
		return info.toString();
	}
	
	/**
	 * Returns true only when there is an active network and it reports itself connected. Like the
	 * other static helpers, it casts the application context to MilitaryRanks, so it needs this
	 * class to be the app's Application.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
		          .getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	 
	    // If no network is available networkInfo will be null, otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    }
	    else {
	    	((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Network Check Offline")
																									.setLabel("App Action")
																									.build());
	    	((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Network Check Offline")
    																				.setLabel("App Action")
    																				.build());
	    	if (DEBUG_LOGGING) {
	    		Log.d(TAG, "Network Check: Offline");
	    	}
	    }
	    return false;
	}
	
	/**
	 * Inside the market activity itself the ad slot is simply hidden. Everywhere else it stays
	 * visible and gets an in-house banner whose click opens the market. The context must be an
	 * Activity, because of the cast used for its inflater.
	 */
	@SuppressLint("InlinedApi")
	public static void addOfflineAd(AdView ad, final Context context) {
		if (context instanceof InAppMarketFragmentActivity) {
			ad.setVisibility(View.GONE);
		} else {
			((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Offline Ad Request")
																									.setLabel("App Action")
																									.build());
			((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Offline Ad Request")
																									.setLabel("App Action")
																									.build());
			if (DEBUG_LOGGING) {
				Log.d(TAG, "Offline Ad Request");
			}
			ad.setVisibility(View.VISIBLE);
			// Inflated with no parent, so the root's own layout params are dropped; lp supplies
			// width, height and gravity when the view is added.
			LinearLayout offlineAd = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.offline_ad, null);
			offlineAd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Offline Ad Clicked")
																											.setLabel("User Action")
																											.build());
					((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Offline Ad Clicked")
																											.setLabel("User Action")
																											.build());
					context.startActivity(new Intent(context, InAppMarketFragmentActivity.class));
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			LinearLayout.LayoutParams adlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ad.setLayoutParams(adlp);
			ad.addView(offlineAd, lp);
		}
	}
	
	/**
	 * Blocked hosts or no network lead straight to the offline ad. Otherwise the outcome depends
	 * on the "comp" flag and the "advertisement" setting. If "comp" is set and the setting is off,
	 * the banner is hidden. If neither is on, the setting is switched back on and an ad loads. In
	 * both remaining cases an ad loads, so "comp" with the setting still on shows ads as usual.
	 */
	public static void initAds(final AdView ad, final Context context) {
		if (!IS_AD_BLOCK_ENABLED && isNetworkAvailable(context)) {
			SharedPreferences marketPreference = InAppMarketFragmentActivity.getMarketPreference(context);
			boolean isAdFree = marketPreference.getBoolean("comp", false);
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			boolean adEnabled = preference.getBoolean("advertisement", true);
			
			if (isAdFree && !adEnabled) {
				((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Free Request")
																										.setLabel("App Action")
																										.build());
				((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Free Request")
      																						.setLabel("App Action")
      																						.build());
				if (DEBUG_LOGGING) {
					Log.d(TAG, "Ad Free Request");
				}
				ad.setVisibility(View.GONE);
			} else {
				if (!isAdFree && !adEnabled) {
					((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Request Without Key")
																											.setLabel("App Action")
																											.build());
					((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Request Without Key")
																											.setLabel("App Action")
																											.build());
					if (DEBUG_LOGGING) {
						Log.d(TAG, "Ad Request Without Key");
					}
					// Without "comp", ads cannot stay off, so the stored setting is forced back to
					// true. apply writes it asynchronously.
					preference.edit()
							  .putBoolean("advertisement", true)
							  .apply();
				}
				ad.setVisibility(View.VISIBLE);
				// The listener is attached before loadAd so that every load outcome reaches it.
				ad.setAdListener(new AdListener() {
		            
		            @Override
		            public void onAdLoaded() {
		                ((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Loaded")
					                        													.setLabel("App Action")
					                        													.build());
		                ((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Loaded")
						                        													.setLabel("App Action")
						                        													.build());
		                if (DEBUG_LOGGING) {
		                	Log.d(TAG, "Ad Loaded");
		                }
		            }
		            
		            @Override
		            public void onAdFailedToLoad(int errorCode) {
		                // Codes other than the four listed leave errorReason empty in the reported
		                // event.
		                String errorReason = "";
		                switch(errorCode) {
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
		                ((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Failed To Load")
					                        													.setLabel("Error")
					                        													.set("Code", errorReason)
					                        													.build());
		                ((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Failed To Load")
						                        													.setLabel("Error")
						                        													.set("Code", errorReason)
						                        													.build());
		                if (DEBUG_LOGGING) {
		                	Log.d(TAG, "Error Cannot Load Ad");
		                }
		                // A failed load falls back to the same offline ad used when there is no
		                // network.
		                addOfflineAd(ad, context);
		            }
		            
		            @Override
		            public void onAdOpened() {
		            	((MilitaryRanks) context.getApplicationContext()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Opened")
																											.setLabel("App Actions")
																											.build());
		            	((MilitaryRanks) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Ad Opened")
																											.setLabel("App Actions")
																											.build());
		            	if (DEBUG_LOGGING) {
		            		Log.d(TAG, "Ad Opened");
		            	}
		            }
		        });
				AdRequest.Builder request = new AdRequest.Builder();
				// Registers the emulator as a test device, so runs there receive test ads.
				request.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				if (preference.getBoolean("use_advertisement_gender", false)) {
					// The gender setting is stored as a string and parsed here; a non-numeric
					// stored value throws NumberFormatException.
					request.setGender(Integer.parseInt(preference.getString("advertisement_gender", "0")));
				}
				if (preference.getBoolean("use_advertisement_birthday", false)) {	
					request.setBirthday(DatePreference.getDateFor(preference, "advertisement_birthday").getTime());
				}
				ad.loadAd(request.build());
			}
		} else {
			addOfflineAd(ad, context);
		}
	}
	
	/**
	 * These three are plain pass-throughs to the AdView's own destroy, pause and resume.
	 */
	public static void endAd(AdView ad) {
		ad.destroy();
	}
	
	public static void pauseAd(AdView ad) {
		ad.pause();
	}
	
	public static void resumeAd(AdView ad) {
		ad.resume();
	}
	
	/**
	 * Returns true only when Play services reports SUCCESS. For a recoverable error it shows the
	 * fix-up dialog but still returns false, and for any other error it reports the unsupported
	 * device to both trackers.
	 */
	public static boolean checkPlayServices(Activity context) {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, context,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	        	((MilitaryRanks) context.getApplication()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Device Doe Not Support Google Play Service")
																											.setLabel("Error")
																											.build());
	        	((MilitaryRanks) context.getApplication()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Application", "Device Doe Not Support Google Play Service")
																											.setLabel("Error")
																											.build());
	        	if (DEBUG_LOGGING) {
		        	Log.d(TAG, "This device does not support play services.");
	        	}
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Selects which configuration getTracker uses, and serves as the cache key for each built
	 * tracker.
	 */
	public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }
}
