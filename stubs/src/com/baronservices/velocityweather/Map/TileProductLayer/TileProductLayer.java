// Stand-in for Baron velocityweather (not available here): a tile product added to a map.
package com.baronservices.velocityweather.Map.TileProductLayer;

public class TileProductLayer {
    private final String productCode;

    public TileProductLayer(String productCode) { this.productCode = productCode; }

    public String getProductCode() { return productCode; }
}
