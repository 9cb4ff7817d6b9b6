// Stand-in for the Nativo SDK (not available here): impression tracking of ads in a feed; the
// placeholder ads report nothing, so tracking does nothing.
package net.nativo.sdk;

import android.view.View;
import android.view.ViewGroup;

public class NativoTracker {
    public NativoTracker(ViewGroup feed) {}

    public void startAdPlacementTrackingOnView(View view, NativoAdData ad) {}
}
