// Stand-in for Google Maps (Play services, not available here): what a tile overlay is made from.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float transparency;

    public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }
    public TileOverlayOptions transparency(float transparency) { this.transparency = transparency; return this; }
}
