/*
 * Returns an identifier for the user. It prefers the Google Play advertising id. If that cannot be
 * read, it uses a random UUID stored in shared preferences, so later calls return the same
 * fallback. It must run off the main thread, because reading the advertising info blocks.
 */
package com.obdaro.android.mln.application.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

import timber.log.Timber;

public class UserID {
	public static String getUuidHash(Context context, boolean IsForAds) {
		// AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
		// thread, so this check fails early there.
		Preconditions.checkNotMainThread("Unable to getUuid hash on main thread");
		String id = null;

		AdvertisingIdClient.Info adInfo = null;
		// Each of the caught failures leaves adInfo null, which sends control to the stored
		// fallback id.
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IOException e) {
			Timber.w(e, "IOException while attempting to get advertising info from google play services");
		} catch (GooglePlayServicesNotAvailableException e) {
			Timber.w("Google Play Services is not available during attempt to get advertising info ConnectionResult errorCode = %s",
					e.errorCode);
		} catch (GooglePlayServicesRepairableException e) {
			Timber.w("Unable to connect to google play services due to configuration issues");
		}


		if (null != adInfo) {
			// Only ad use honours the limit-tracking setting, and then it returns a fixed
			// placeholder. Other callers get the real advertising id either way.
			if (IsForAds && adInfo.isLimitAdTrackingEnabled()) {
				id = "UNKNOWN_ID";
			} else {

				id = adInfo.getId();
			}
		} else {

			// Without an advertising id, fall back to a locally stored random id
			final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);

			id = Persistence.getUserId(prefs);

			// The first call without an advertising id creates and saves a UUID. Later calls read
			// it back.
			if (null == id) {
				id = UUID.randomUUID().toString();
				Persistence.setUserId(prefs, id);
			}
		}

		return id;
	}


}
