// Stand-in for the Amazon A9 (DTB) ads SDK (not available here): a placeholder bid, as the key-values
// a DFP request carries.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> params;

    DTBAdResponse(Map<String, List<String>> params) { this.params = params; }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return Collections.unmodifiableMap(params);
    }
}
