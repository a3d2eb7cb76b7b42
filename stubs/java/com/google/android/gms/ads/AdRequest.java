// Stands in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not rebuilt).
package com.google.android.gms.ads;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	/**
	 * This stub uses a plain word here; in the Mobile Ads SDK this constant is a fixed hashed
	 * device id.
	 */
	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	final Set<String> testDevices;
	final int gender;
	final Date birthday;

	private AdRequest(Builder builder) {
		testDevices = new HashSet<String>(builder.testDevices);
		gender = builder.gender;
		birthday = builder.birthday;
	}

	public static final class Builder {
		private final Set<String> testDevices = new HashSet<String>();
		private int gender;
		private Date birthday;

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder setGender(int gender) {
			this.gender = gender;
			return this;
		}

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
