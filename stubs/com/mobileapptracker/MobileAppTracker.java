// Stand-in for the install tracking SDK (an ad service, not rebuilt here): it keeps what it is
// given, and measureSession logs one line with the ids it holds instead of sending it.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	private static MobileAppTracker instance = null;

	private final String advertiserId;
	private String googleAdvertisingId = null;
	private boolean limitAdTracking = false;
	private String androidId = null;
	private String referralSource = null;

	private MobileAppTracker(String advertiserId) {
		this.advertiserId = advertiserId;
	}

	public static void init(Context context, String advertiserId, String conversionKey) {
		instance = new MobileAppTracker(advertiserId);
	}

	public static MobileAppTracker getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debug) {
	}

	public void setAllowDuplicates(boolean allow) {
	}

	public void setGoogleAdvertisingId(String id, boolean limitAdTracking) {
		this.googleAdvertisingId = id;
		this.limitAdTracking = limitAdTracking;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setReferralSources(Activity activity) {
		referralSource = activity.getCallingPackage();
	}

	public void measureSession() {
		Log.i("MobileAppTracker", "session advertiser=" + advertiserId + " googleAdvertisingId="
				+ googleAdvertisingId + " limitAdTracking=" + limitAdTracking + " androidId="
				+ androidId + " referrer=" + referralSource);
	}
}
