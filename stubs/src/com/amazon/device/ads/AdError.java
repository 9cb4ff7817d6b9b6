// Stand-in for the Amazon A9 (DTB) ads SDK (not available here): why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
