// Stand-in for Google Maps (Play services, not available here): tiles fetched from URLs (nothing
// is fetched here, since nothing is drawn).
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    public UrlTileProvider(int width, int height) {}

    public abstract URL getTileUrl(int x, int y, int zoom);
}
