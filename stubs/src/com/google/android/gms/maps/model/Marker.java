// Stand-in for Google Maps (Play services, not available here): a marker holding its position and
// alpha; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private float alpha = 1f;

    public Marker(MarkerOptions options, List<Marker> map) { this.map = map; position = options.getPosition(); }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void remove() { map.remove(this); }
}
