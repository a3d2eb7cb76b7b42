// Stands in for com.tjeannin.apprate.AppRate (rating-prompt library that no registry serves).
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {
	private static final String PREFS = "apprate_prefs";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "first_launch_time";
	private static final String DONT_SHOW = "dont_show_again";
	private static final String CRASHED = "app_has_crashed";

	private final Activity mActivity;
	private final SharedPreferences mPrefs;
	private long mMinDays;
	private long mMinLaunches;
	private boolean mShowIfCrashed = true;

	public AppRate(Activity activity) {
		mActivity = activity;
		mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		mMinDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		mMinLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show) {
		mShowIfCrashed = show;
		return this;
	}

	/** Counts this launch and shows the prompt once both minimums are met. */
	public void init() {
		if (mPrefs.getBoolean(DONT_SHOW, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long count = mPrefs.getLong(LAUNCH_COUNT, 0) + 1;
		long first = mPrefs.getLong(FIRST_LAUNCH, now);
		mPrefs.edit().putLong(LAUNCH_COUNT, count).putLong(FIRST_LAUNCH, first).commit();

		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CrashRecorder) {
			current = ((CrashRecorder) current).mNext;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(current, mPrefs));

		if (!mShowIfCrashed && mPrefs.getBoolean(CRASHED, false)) {
			return;
		}
		if (count >= mMinLaunches && now - first >= mMinDays * 24L * 60 * 60 * 1000) {
			CharSequence label = mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager());
			new AlertDialog.Builder(mActivity)
					.setTitle("Rate " + label)
					.setMessage("If you enjoy using " + label + ", please take a moment to rate it. Thanks for your support!")
					.setPositiveButton("Rate", this)
					.setNeutralButton("Later", this)
					.setNegativeButton("No, thanks", this)
					.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = mPrefs.edit();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + mActivity.getPackageName())));
			editor.putBoolean(DONT_SHOW, true);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			editor.putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis());
		} else {
			editor.putBoolean(DONT_SHOW, true);
		}
		editor.commit();
		dialog.dismiss();
	}

	/** Records a crash, then hands it to the handler that was there before. */
	private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
		final Thread.UncaughtExceptionHandler mNext;
		private final SharedPreferences mPrefs;

		CrashRecorder(Thread.UncaughtExceptionHandler next, SharedPreferences prefs) {
			mNext = next;
			mPrefs = prefs;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			mPrefs.edit().putBoolean(CRASHED, true).commit();
			if (mNext != null) {
				mNext.uncaughtException(thread, ex);
			}
		}
	}
}
