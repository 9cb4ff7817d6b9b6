/*
 * Draws the radar through a WeatherMapExt wrapping the Google map, using layer lists built once
 * from the Barons provider's product config. Entries that BaronsLayer.tryConvert rejects are
 * dropped, and the primary list ends with NoLayer. The base class's hooks are mapped back to these
 * lists by label and code to add or remove layers. Every hook does nothing until onRadarMapReady
 * has created mapExt.
 */
package com.obdaro.android.mln.app.radar.barons

import com.baronservices.velocityweather.Map.WeatherMapExt
import com.google.android.gms.maps.GoogleMap
import com.obdaro.android.mln.app.radar.RadarFragment
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment.Layer

/**
 * The radar drawn with Baron's weather layers: the primary layers of the product config (and no
 * layer at all), and its secondary layers as overlays.
 */
class BaronsRadarFragment : RadarFragment() {

    /**
     * Null when the module's provider is not Barons, which leaves only NoLayer among the
     * primaries.
     */
    private val productConfig get() = (module.radarProvider as? RadarProvider.Barons)?.productConfig

    /**
     * Lazy, so the config is read on first use and the list stays fixed afterwards; primaryIndex
     * counts into this order.
     */
    private val primary: List<BaronsLayer> by lazy {
        productConfig?.primary.orEmpty().mapNotNull { BaronsLayer.tryConvert(it) } + BaronsLayer.NoLayer
    }
    private val secondary: List<BaronsLayer> by lazy {
        productConfig?.secondary.orEmpty().mapNotNull { BaronsLayer.tryConvert(it) }
    }

    /**
     * Rebuilt on each access from the fixed lists.
     */
    override val primaryLayers get() = primary.map { Layer(it.label, it.code) }
    override val secondaryLayers get() = secondary.map { Layer(it.label, it.code) }

    var mapExt: WeatherMapExt? = null
        private set

    override fun onRadarMapReady(map: GoogleMap) {
        mapExt = WeatherMapExt(map)
        // Adds the saved primary and then the saved overlays; an out-of-range index adds no
        // primary.
        primary.getOrNull(primaryIndex)?.let { add(it) }
        showSecondary(selectedSecondary)
    }

    override fun showPrimary(previous: Layer?, layer: Layer) {
        val ext = mapExt ?: return
        // The old primary is removed before the new one is added; a layer not found by label and
        // code is skipped.
        find(primary, previous)?.removeLayer(ext)
        find(primary, layer)?.let { add(it) }
    }

    override fun showSecondary(codes: Set<String>) {
        val ext = mapExt ?: return
        secondary.forEach {
            // Removing every overlay first takes away the ones switched off and keeps the ones
            // switched on from being added twice.
            it.removeLayer(ext)
            if (it.code in codes) add(it)
        }
    }

    /** Layers take the opacity when added, so the shown ones are added again. */
    override fun applyOpacity(opacity: Float) {
        val ext = mapExt ?: return
        // Only the current primary is redone here; overlays are redone through showSecondary.
        primary.getOrNull(primaryIndex)?.let {
            it.removeLayer(ext)
            add(it)
        }
        showSecondary(selectedSecondary)
    }

    /**
     * Matches on both label and code.
     */
    private fun find(layers: List<BaronsLayer>, layer: Layer?) = layers.firstOrNull { it.label == layer?.label && it.code == layer.code }

    private fun add(layer: BaronsLayer) {
        val ext = mapExt ?: return
        // A tile layer is copied with its config opacity scaled by the user's, so 0.8 times 0.7
        // gives 0.56. Built-in products take the user's opacity directly, and other kinds are
        // added as they are.
        when (layer) {
            is BaronsLayer.TileLayer -> BaronsLayer.TileLayer(layer.label, layer.code, layer.config,
                    layer.opacity * opacity, layer.timestep, layer.animated, layer.zIndex).addLayer(ext)
            is BaronsLayer.BuiltIn -> ext.addMapProduct(layer.product, opacity)
            else -> layer.addLayer(ext)
        }
    }
}
