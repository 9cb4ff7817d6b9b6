/*
 * Draws one tile overlay on the Google map from a layer list fetched in onCreate. Entries missing
 * a code, label or tile URL are dropped, and the rest become the primary layers, so the layer
 * sheet stays closed until the fetch succeeds. showOverlay is the only path that draws. It
 * replaces the overlay with the layer at primaryIndex and runs when the list arrives, when the map
 * is ready and when a layer is picked. It draws nothing until both the list and the map exist.
 */
package com.obdaro.android.mln.app.radar.wsi

import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import com.obdaro.android.mln.app.radar.RadarFragment
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment.Layer
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.weather.service.WeatherService
import okhttp3.HttpUrl
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.net.URL

/**
 * The radar drawn from WSI's map tiles: the layers WSI offers are fetched, and the chosen one is
 * laid over the map as tiles.
 */
class WsiRadarFragment : RadarFragment() {

    /** A layer as WSI lists it; tileUrl holds {x}, {y} and {z}. */
    class WsiLayer(val code: String? = null, val label: String? = null, val tileUrl: String? = null)

    /**
     * Holds only fully filled entries, which is what primaryLayers relies on for its non-null
     * assertions.
     */
    private var layers: List<WsiLayer> = emptyList()
    /**
     * The overlay currently drawn, or null.
     */
    private var overlay: TileOverlay? = null
    private var subscription: Subscription? = null

    override val primaryLayers get() = layers.map { Layer(it.label!!, it.code!!) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val network = (module.radarProvider as? RadarProvider.Wsi)?.network ?: MobileLocalNews.getNetworkService()
        // Started in onCreate rather than with the view, so the list survives view recreation; it
        // is cancelled only in onDestroy.
        subscription = WeatherService.fetch<Array<WsiLayer>>(network, HttpUrl.parse(LAYERS_URL)!!, Array<WsiLayer>::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fetched ->
                    layers = fetched.filter { it.code != null && it.label != null && it.tileUrl != null }
                    // Draws at once if the map is already ready; otherwise onRadarMapReady draws
                    // later.
                    showOverlay()
                }, { Timber.e(it, "Unable to load WSI radar layers") })
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onRadarMapReady(map: GoogleMap) {
        showOverlay()
    }

    override fun showPrimary(previous: Layer?, layer: Layer) {
        // previous is not needed because the whole overlay is replaced.
        showOverlay()
    }

    override fun applyOpacity(opacity: Float) {
        // Google Maps takes transparency, the inverse of opacity, so opacity 0.7 becomes
        // transparency 0.3.
        overlay?.transparency = 1f - opacity
    }

    private fun showOverlay() {
        // Removing first keeps at most one overlay on the map.
        overlay?.remove()
        overlay = null
        // An empty list or out-of-range index leaves the map with no overlay.
        val template = layers.getOrNull(primaryIndex)?.tileUrl ?: return
        overlay = map?.addTileOverlay(TileOverlayOptions()
                .tileProvider(object : UrlTileProvider(TILE_SIZE, TILE_SIZE) {
                    // Called for each tile, so x 3, y 5 and zoom 4 fill the template's {x}, {y}
                    // and {z} placeholders.
                    override fun getTileUrl(x: Int, y: Int, zoom: Int) = URL(template
                            .replace("{x}", x.toString()).replace("{y}", y.toString()).replace("{z}", zoom.toString()))
                })
                .transparency(1f - opacity))
    }

    private companion object {
        const val LAYERS_URL = "https://radar-config.publisher.example/wsi/layers"
        /**
         * Tile edge in pixels.
         */
        const val TILE_SIZE = 256
    }
}
