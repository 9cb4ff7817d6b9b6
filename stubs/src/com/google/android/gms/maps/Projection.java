// Stand-in for Google Maps (Play services, not available here): a linear mapping around the
// camera centre (the view's middle), 256 * 2^zoom pixels per 360 degrees; the two calls round-trip.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
    private final double cx, cy, pxPerDegree, lat, lng;

    Projection(GoogleMap map) {
        cx = map.view.getWidth() / 2.0;
        cy = map.view.getHeight() / 2.0;
        // Latitude scales linearly, like longitude, unlike the Mercator projection Google Maps
        // uses.
        pxPerDegree = 256 * Math.pow(2, map.zoom) / 360;
        lat = map.target.latitude;
        lng = map.target.longitude;
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(cx + (p.longitude - lng) * pxPerDegree),
                (int) Math.round(cy - (p.latitude - lat) * pxPerDegree));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(lat - (p.y - cy) / pxPerDegree, lng + (p.x - cx) / pxPerDegree);
    }
}
