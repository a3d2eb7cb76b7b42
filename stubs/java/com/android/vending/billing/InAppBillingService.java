// Stands in for the Play Store's in-app billing service (no store here: every purchase answers unpaid).
package com.android.vending.billing;

import android.app.Activity;

public class InAppBillingService {
	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(String sku, boolean purchased);
	}

	private static boolean sPurchaseAnswer;

	public static void purchase(Activity activity, String sku, OnPurchaseFinishedListener listener) {
		listener.onPurchaseFinished(sku, sPurchaseAnswer);
	}

	public static void setPurchaseAnswerForTest(boolean purchased) {
		sPurchaseAnswer = purchased;
	}
}
