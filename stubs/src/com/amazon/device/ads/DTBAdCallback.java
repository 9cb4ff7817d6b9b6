// Stand-in for the Amazon A9 (DTB) ads SDK (not available here): the result of a bid request.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
