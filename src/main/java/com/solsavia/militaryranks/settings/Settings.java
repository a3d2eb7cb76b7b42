/*
 * Settings screen built from the headers in R.xml.pref_headers. isValidFragment accepts only the
 * Advertisement and Other fragment classes as pages. The static showPurchaseDialog lets any
 * activity ask the user to open the purchase screen.
 */
package com.solsavia.militaryranks.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.solsavia.militaryranks.R;
import com.solsavia.militaryranks.inappbilling.InAppMarketFragmentActivity;

import java.util.List;

/**
 * Settings screen with the Advertisement and Other pages.
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any other fragment name is refused, so an intent naming a different class cannot open it
		// inside this activity.
		return AdvertisementPreferenceFragment.class.getName().equals(fragmentName)
				|| OtherPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * The positive button opens the purchase screen; the negative one just closes the dialog.
	 */
	public static void showPurchaseDialog(final Activity activity, int titleRes, int messageRes) {
		// The caller's activity both hosts the dialog and starts InAppMarketFragmentActivity, so
		// it must still be alive when the button is pressed.
		new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(R.string.go_ad_free, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, InAppMarketFragmentActivity.class));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
