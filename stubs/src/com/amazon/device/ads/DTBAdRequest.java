// Stand-in for the Amazon A9 (DTB) ads SDK (not available here): loadAd answers, on the main looper
// as the SDK would, with a placeholder bid built from the size and slot, or a failure when
// failRequests is set.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

public class DTBAdRequest {
    /** Test switch: when true every bid request fails. */
    public static boolean failRequests;

    private DTBAdSize size;

    /**
     * Only the first size is kept here, whereas the SDK accepts several sizes per request.
     */
    public void setSizes(DTBAdSize... sizes) { size = sizes.length > 0 ? sizes[0] : null; }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failRequests || size == null) {
                callback.onFailure(new AdError("No bid"));
                return;
            }
            Map<String, List<String>> params = new HashMap<>();
            params.put("amzn_b", Arrays.asList(size.slotUUID));
            params.put("amznslots", Arrays.asList("a" + size.width + "x" + size.height + "p1"));
            callback.onSuccess(new DTBAdResponse(params));
        });
    }
}
