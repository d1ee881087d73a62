/*
 * Sets up install and session tracking with `MobileAppTracker`. `init` configures the tracker with
 * the app context, debug mode and duplicate requests allowed, then reports a device identifier
 * from a background thread. `onResume` records the referral source and measures a session, so it
 * depends on `init` having run.
 */
package com.alsalin.google;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.alsalin.common.Global;

import java.io.IOException;

public class MobileAppHelper {
	public static MobileAppTracker sMobileAppTracker = null;
	public static Context sContext = null;
	
	public static void init() {
		sContext = Global.zomwar.getApplicationContext();
        MobileAppTracker.init(sContext, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
        sMobileAppTracker = MobileAppTracker.getInstance();
        sMobileAppTracker.setDebugMode(true);
        sMobileAppTracker.setAllowDuplicates(true);//don't filter duplicate requests
        Log.d("Mobile app", "Mobile app tracking init success!");
        
        // Fetching the advertising ID blocks, so it runs on its own thread; `init` returns before
        // the ID is set.
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(sContext);
					//set Google Play advertising parameters		
					sMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				} catch (IOException | GooglePlayServicesNotAvailableException
						| GooglePlayServicesRepairableException | NullPointerException e) {
					//set Android ID parameter
					sMobileAppTracker.setAndroidId(Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			}
		}).start();
	}
	
	/**
	 * `sMobileAppTracker` stays null until `init` runs, so this must be called only after it.
	 */
	public static void onResume() {
		//set install referral
		sMobileAppTracker.setReferralSources(Global.zomwar);
		//measure session on app start
		sMobileAppTracker.measureSession();
	}
}
