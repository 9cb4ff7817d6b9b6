/*
 * Gives the app the Gson instance it gets from the data layer's RxDataUtils.
 */
package com.obdaro.android.tools.data;

import com.google.gson.Gson;
import com.obdaro.mlndata.utils.RxDataUtils;

public final class DataUtils {
    private DataUtils() {
    }

    /** The app's one Gson, the data layer's. */
    public static Gson gson() {
        return RxDataUtils.gson();
    }
}
