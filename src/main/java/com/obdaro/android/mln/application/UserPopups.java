/*
 * Chains two dialogs on the front page. The app-open ad shows when the ad module holds one, and
 * closing it leads to the location question; without an ad the question comes at once. The answer
 * is stored with a marker that stops the question from being asked again, and allowing also
 * requests the location permissions.
 */
package com.obdaro.android.mln.application;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.injection.AdModule;
import com.squareup.picasso.Picasso;

/**
 * What the front page shows as it opens: the app-open ad of this load, if the ad server gave one,
 * then the first-run question: may the app use the device's location (for local weather and web
 * pages)? Asked once; the answer is the general setting "use my location".
 */
public final class UserPopups {
    private static final String KEY_LOCATION_ASKED = "location_popup_shown";

    private UserPopups() {
    }

    public static void launchUserPopups(final Activity activity) {
        final AdModule adModule = MobileLocalNews.getAdModule();
        // Reads the ad module, so this runs after loading has set it.
        if (adModule.getAppOpenNativeAd().isPresent()) {
            showAppOpenAd(activity, adModule);
        } else {
            askForLocation(activity);
        }
    }

    private static void askForLocation(final Activity activity) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        // Only an answer sets this. Dismissing the dialog without choosing leaves it false, so the
        // question comes back next time.
        if (prefs.getBoolean(KEY_LOCATION_ASKED, false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.popup_location_title)
                .setMessage(R.string.popup_location_message)
                .setPositiveButton(R.string.popup_location_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is stored before the permission request. A denied permission
                        // still leaves use_device_location true, but shouldUseDeviceLocation stays
                        // false because no location is detected.
                        answer(prefs, true);
                        // Skipped when FINE is already granted; in that case only the stored
                        // answer changes.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                        }
                    }
                })
                .setNegativeButton(R.string.popup_location_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(prefs, false);
                    }
                })
                .show();
    }

    /** Once per load: the ad is taken off the module. A tap opens its click URI; closing it goes on. */
    private static void showAppOpenAd(final Activity activity, AdModule adModule) {
        final AppOpenNativeAd ad = adModule.getAppOpenNativeAd().get();
        // Cleared before showing, so a second launchUserPopups in the same load goes straight to
        // the location question.
        adModule.setAppOpenNativeAd(null);
        final ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setContentDescription(ad.getId());
        Picasso.with(activity).load(ad.getImageUri()).into(image);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(image)
                .setNegativeButton(R.string.app_open_ad_close, null)
                .setOnDismissListener(d -> askForLocation(activity))
                .show();
        // Without a click URI the image does nothing when tapped, and only closing the dialog
        // moves on.
        if (ad.getClickUri() != null) {
            image.setOnClickListener(v -> {
                // Dismissing first starts the location question; then the click URI opens over the
                // screen.
                dialog.dismiss();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, ad.getClickUri()));
            });
        }
    }

    private static void answer(SharedPreferences prefs, boolean useLocation) {
        prefs.edit()
                .putBoolean(KEY_LOCATION_ASKED, true)
                .putBoolean(Persistence.KEY_USE_DEVICE_LOCATION, useLocation)
                .apply();
    }
}
