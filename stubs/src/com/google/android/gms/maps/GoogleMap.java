// Stand-in for Google Maps (Play services, not available here): holds the markers added and a
// camera at a centre and zoom, which the projection maps linearly onto the map view.
package com.google.android.gms.maps;

import android.view.View;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    final View view;
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 4f;

    GoogleMap(View view) { this.view = view; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Projection getProjection() { return new Projection(this); }

    int mapType = MAP_TYPE_NORMAL;
    OnCameraIdleListener idleListener;
    final List<TileOverlay> tileOverlays = new ArrayList<>();

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public CameraPosition getCameraPosition() { return new CameraPosition(target, zoom); }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }

    /** Moves at once; the idle listener hears of it on the main looper, as after a real move. */
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        new Handler(Looper.getMainLooper()).post(() -> { if (idleListener != null) idleListener.onCameraIdle(); });
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }
}
