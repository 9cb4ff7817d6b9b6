/*
 * Models the layers a weather map can show: none, the alert polygon overlay, a built-in product,
 * or a configured tile product. convert maps one config entry to a layer: the polygon layer by its
 * fixed code, a built-in layer when the code matches a Product code, and a tile layer otherwise.
 * tryConvert logs any failure and returns null instead. addLayer and removeLayer apply the chosen
 * variant to a WeatherMapExt.
 */
package com.obdaro.android.mln.app.radar.barons

import com.baronservices.velocityweather.Map.TileProductLayer.TileProductLayer
import com.baronservices.velocityweather.Map.WeatherMapExt

import timber.log.Timber

/**
 * Equality compares the class, the label and the code, so two layers with the same label and code
 * are equal whatever their other fields hold.
 */
sealed class BaronsLayer(val label: String, val code: String)
{
    /**
     * NoLayer uses the same text as label and code, and adding or removing it only logs.
     */
    object NoLayer: BaronsLayer("No layer visible", "No layer visible")

    class PolygonLayer(label: String): BaronsLayer(label, CODE) {
        companion object {
            const val CODE = "alert-poly"
        }
    }

    class BuiltIn(name: String, code: String, val product: WeatherMapExt.Product):
            BaronsLayer(name, code)

    class TileLayer(label: String, code: String,
                    val config: String, val opacity: Float,
                    val timestep: Float, val animated: Boolean, val zIndex: Float)
        : BaronsLayer(label, code)

    companion object {
        /**
         * Built once from all Product values and keyed by code; if two products share a code, the
         * last one is kept.
         */
        private val builtinMap = WeatherMapExt.Product.values().associateBy { it.code }

        /**
         * Catching Throwable turns any exception thrown by convert into null.
         */
        @JvmStatic fun tryConvert(data: BaronsProductConfig.Data.Layer): BaronsLayer? =
                try {
                    convert(data)
                } catch(e: Throwable) {
                    Timber.e(e, "Failed to parse barons layer %s", data)
                    null
                }

        // Codes that aren't built-in products are treated as tile layers
        @JvmStatic fun convert(data: BaronsProductConfig.Data.Layer): BaronsLayer? =
                if (data.code == null || data.label == null)
                    /**
                     * Label and code are checked before any variant is chosen; for example, code
                     * alert-poly with no label throws here, and tryConvert returns null.
                     */
                    throw IllegalStateException("Unable to create barons layer without code and label")
                else if (data.code == PolygonLayer.CODE) {
                    PolygonLayer(data.label)
                } else {
                    builtinMap[data.code]?.let {
                        BuiltIn(data.label!!, data.code!!, it)
                    } ?: run {
                        // Label and code were checked above; the checks that matter here make
                        // config, opacity, timestep and animate required only for tile layers, so
                        // built-in and polygon entries may leave them null.
                        if (null == data.label) throw IllegalStateException("Null label in barons layer data")
                        if (null == data.code) throw IllegalStateException("Null code in barons layer data")
                        if (null == data.config) throw IllegalStateException("Null config in barons layer data")
                        if (null == data.opacity) throw IllegalStateException("Null opacity in barons layer data")
                        if (null == data.timestep) throw IllegalStateException("Null timestep in barons layer data")
                        if (null == data.animate) throw IllegalStateException("Null animate in barons layer data")
                        // Every configured tile layer gets a z-index of 1.
                        TileLayer(data.label!!, data.code!!, data.config!!,
                                data.opacity!!, data.timestep,
                                data.animate, 1f)
                    }
                }
    }

    fun addLayer(mapExt: WeatherMapExt) {
        when {
            this is BuiltIn -> mapExt.addMapProduct(this.product, 1f)
            this is PolygonLayer -> mapExt.setNWSAlertPolygonsEnabled(true)
            this is TileLayer -> mapExt.addTileProduct(code, config, opacity, timestep, animated, zIndex)
            this == NoLayer -> Timber.d("Ignoring request to add NoLayer")
        }
    }

    fun removeLayer(mapExt: WeatherMapExt) {
        when {
            this is BuiltIn -> mapExt.removeMapProduct(this.product)
            this is PolygonLayer -> mapExt.setNWSAlertPolygonsEnabled(false)
            // Removal matches productCode against this layer's code, so every tile product with
            // that code is removed, even one added by another TileLayer instance.
            this is TileLayer -> mapExt.getLayersByType(TileProductLayer::class.java)
                    .map { it as TileProductLayer }
                    .filter { it.productCode == code }
                    .forEach { mapExt.removeTileProduct(it) }
            this == NoLayer -> Timber.d("Ignoring request to remove NoLayer")
        }
    }

    override fun hashCode(): Int {
        // XOR of the two string hashes matches equals, which compares the same strings; NoLayer's
        // label and code are equal, so its hash is 0.
        return label.hashCode().xor(code.hashCode())
    }
    override fun equals(other: Any?): Boolean =
            other is BaronsLayer && other.javaClass == javaClass && other.label == label && other.code == code
}
