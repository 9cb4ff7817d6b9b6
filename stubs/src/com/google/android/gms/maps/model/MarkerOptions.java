// Stand-in for Google Maps (Play services, not available here): the options a marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public LatLng getPosition() { return position; }
    // Nothing is drawn, so these options are taken and not kept.
    public MarkerOptions draggable(boolean draggable) { return this; }
    public MarkerOptions flat(boolean flat) { return this; }
    public MarkerOptions zIndex(float zIndex) { return this; }
}
