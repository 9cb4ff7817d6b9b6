// Stand-in for Google Maps (Play services, not available here): a source of map tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
