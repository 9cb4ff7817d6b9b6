// Stand-in for Facebook Audience Network (not available here).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
    void destroy();
}
