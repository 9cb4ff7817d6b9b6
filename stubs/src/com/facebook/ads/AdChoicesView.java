// Stand-in for Facebook Audience Network (not available here): the small AdChoices label of a
// native ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    /**
     * A plain text label that does nothing on tap, unlike the SDK's AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }
}
