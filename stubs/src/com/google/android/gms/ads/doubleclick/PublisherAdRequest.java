// Stand-in for Google Play services ads (not available here): a DFP request holding its targeting.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;
import com.google.android.gms.ads.mediation.NetworkExtras;
import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest {
    private final Bundle customTargeting;

    private PublisherAdRequest(Bundle customTargeting) { this.customTargeting = customTargeting; }

    /** The key-values set on the builder (String or ArrayList of String). */
    public Bundle getCustomTargeting() { return customTargeting; }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) { customTargeting.putString(key, value); return this; }
        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.putStringArrayList(key, values == null ? null : new ArrayList<>(values));
            return this;
        }
        // A placeholder ad needs neither mediation extras, the content URL nor the location.
        public Builder addNetworkExtras(NetworkExtras extras) { return this; }
        public Builder setContentUrl(String url) { return this; }
        public Builder setLocation(Location location) { return this; }
        public PublisherAdRequest build() { return new PublisherAdRequest(new Bundle(customTargeting)); }
    }
}
