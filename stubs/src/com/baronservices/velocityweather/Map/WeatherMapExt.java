// Stand-in for Baron velocityweather (not available here): the weather layers of a Google map.
// Nothing is drawn; the built-in products, the alert polygon switch and the tile layers added are
// kept, so getLayersByType and the removals work.
package com.baronservices.velocityweather.Map;

import com.baronservices.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.google.android.gms.maps.GoogleMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class WeatherMapExt {
    public enum Product {
        RADAR("radar"), LIGHTNING("lightning"), STORM_TRACKS("storm-tracks");

        private final String code;

        Product(String code) { this.code = code; }

        public String getCode() { return code; }
    }

    private final Set<Product> products = EnumSet.noneOf(Product.class);
    private final List<Object> layers = new ArrayList<>();
    private boolean alertPolygons;

    public WeatherMapExt(GoogleMap map) {}

    public void addMapProduct(Product product, float opacity) { products.add(product); }
    public void removeMapProduct(Product product) { products.remove(product); }
    public void setNWSAlertPolygonsEnabled(boolean enabled) { alertPolygons = enabled; }

    /**
     * Only the code is used here; config, opacity, timestep, animation and zIndex are ignored,
     * whereas the library applies them to the layer it draws.
     */
    public TileProductLayer addTileProduct(String code, String config, float opacity, float timestep, boolean animated, float zIndex) {
        TileProductLayer layer = new TileProductLayer(code);
        layers.add(layer);
        return layer;
    }

    public List<Object> getLayersByType(Class<?> type) {
        List<Object> found = new ArrayList<>();
        for (Object layer : layers) if (type.isInstance(layer)) found.add(layer);
        return found;
    }

    public void removeTileProduct(TileProductLayer layer) { layers.remove(layer); }
}
