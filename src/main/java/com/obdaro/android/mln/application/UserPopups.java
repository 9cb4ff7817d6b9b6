package com.obdaro.android.mln.application;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.obdaro.android.mln.R;

/**
 * The front page's first-run question: may the app use the device's location (for local weather
 * and web pages)? Asked once; the answer is the general setting "use my location".
 */
public final class UserPopups {
    private static final String KEY_LOCATION_ASKED = "location_popup_shown";

    private UserPopups() {
    }

    public static void launchUserPopups(final Activity activity) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        if (prefs.getBoolean(KEY_LOCATION_ASKED, false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.popup_location_title)
                .setMessage(R.string.popup_location_message)
                .setPositiveButton(R.string.popup_location_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(prefs, true);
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

    private static void answer(SharedPreferences prefs, boolean useLocation) {
        prefs.edit()
                .putBoolean(KEY_LOCATION_ASKED, true)
                .putBoolean(Persistence.KEY_USE_DEVICE_LOCATION, useLocation)
                .apply();
    }
}
