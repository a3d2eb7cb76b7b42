/*
 * Shows the ad-free purchase screen. onCreate sets up the banner through MilitaryRanks.initAds and
 * shows whether the "comp" flag in the "market" preferences is set. It also wires the buy button
 * to InAppBillingService.purchase, whose listener commits the flag and changes the status text
 * only when the purchase is reported as paid. The lifecycle overrides forward resume, pause and
 * destroy to the ad view, each skipped while it is null.
 */
package com.solsavia.militaryranks.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.solsavia.militaryranks.MilitaryRanks;
import com.solsavia.militaryranks.R;

/**
 * Ad-free purchase screen. The "comp" flag is stored only when the billing service reports the
 * purchase as paid.
 */
public class InAppMarketFragmentActivity extends FragmentActivity {
	private static final String SKU_AD_FREE = "comp";

	private AdView mAdView;
	private TextView mStatus;

	/**
	 * The single place that names the private "market" preferences file; the tests read the "comp"
	 * flag through it as well.
	 */
	public static SharedPreferences getMarketPreference(Context context) {
		return context.getSharedPreferences("market", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_market);

		mAdView = (AdView) findViewById(R.id.adView);
		MilitaryRanks.initAds(mAdView, this);

		mStatus = (TextView) findViewById(R.id.status);
		// The status reflects only the stored flag, so a fresh install with no file shows the
		// not-owned text.
		mStatus.setText(getMarketPreference(this).getBoolean(SKU_AD_FREE, false) ? R.string.ad_free_owned : R.string.ad_free_not_owned);

		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InAppBillingService.purchase(InAppMarketFragmentActivity.this, SKU_AD_FREE, new InAppBillingService.OnPurchaseFinishedListener() {
					@Override
					public void onPurchaseFinished(String sku, boolean purchased) {
						if (purchased) {
							// commit writes synchronously, so the flag is already stored when the
							// status text switches to completed.
							getMarketPreference(InAppMarketFragmentActivity.this).edit().putBoolean(SKU_AD_FREE, true).commit();
							mStatus.setText(R.string.purchase_completed);
						} else {
							mStatus.setText(R.string.purchase_not_completed);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		// The ad call is made before handing on to the framework; a null view skips it.
		if (mAdView != null) {
			MilitaryRanks.resumeAd(mAdView);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			MilitaryRanks.pauseAd(mAdView);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			MilitaryRanks.endAd(mAdView);
		}
		super.onDestroy();
	}
}
