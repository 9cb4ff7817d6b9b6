// Stand-in for Google Maps (Play services, not available here): tiles laid over a map; remove()
// takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> map;
    private float transparency;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        transparency = options.transparency;
    }

    public float getTransparency() { return transparency; }
    public void setTransparency(float transparency) { this.transparency = transparency; }
    public void remove() { map.remove(this); }
}
