// Stand-in for the Amazon A9 (DTB) ads SDK (not available here): the size and slot of a bid request.
package com.amazon.device.ads;

public class DTBAdSize {
    final int width, height;
    final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }
}
