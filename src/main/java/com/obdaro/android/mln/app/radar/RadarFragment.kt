/*
 * Hosts a Google map whose radar layers a subclass draws, while this base keeps the base map type,
 * layer opacity, primary layer index and set of secondary layer codes, restoring them in onCreate
 * and saving them in onSaveInstanceState. onCreateView builds the conditions presenter and asks
 * for the map. onMapReady then applies the map type, listens for camera-idle events, lets the
 * subclass add its layers through onRadarMapReady and centres the camera on the channel from the
 * arguments. Each settled camera position goes to the presenter. The two bottom sheets report
 * choices back through the listener methods, which store them and call showPrimary, showSecondary
 * or applyOpacity, possibly before the map is ready.
 */
package com.obdaro.android.mln.app.radar

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity
import com.obdaro.android.mln.app.activity.WeatherFragmentActivity
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.interactor.ConditionsInteractor
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsView
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsViewHolder
import com.obdaro.android.mln.app.radar.conditions.WeatherConditionsPresenter
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapSettingsPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapType
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The radar page: a map centred on a channel, the conditions at the map's centre with a pin, a
 * sheet to pick the radar layers and one for the map's style and the layers' opacity. Providers
 * draw the layers.
 */
abstract class RadarFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        RadarConditionsView.ConditionsListener,
        MapLayerPreferenceFragment.OnLayerChangeListener,
        MapSettingsPreferenceFragment.OnMapSettingsChangedListener {

    /**
     * A getter with no backing field, so the module is fetched from the application on every
     * access.
     */
    protected val module: WeatherModule get() = MobileLocalNews.getWeatherModule()

    /**
     * Null until onMapReady and again after onDestroyView; the private setter leaves subclasses
     * read-only access.
     */
    protected var map: GoogleMap? = null
        private set
    private var mapView: MapView? = null
    /**
     * Created for each view in onCreateView and detached in onDestroyView.
     */
    private var presenter: WeatherConditionsPresenter? = null
    /**
     * The channel lookup started by centreOn; each new lookup cancels the previous one, so only
     * the latest request can move the camera.
     */
    private var subscription: Subscription? = null

    /**
     * This state outlives the view: onCreate restores it, onSaveInstanceState saves it, and the
     * sheet callbacks change it.
     */
    protected var mapType = MapType.STANDARD
    protected var opacity = DEFAULT_OPACITY
    /**
     * Index into primaryLayers; the layer sheet clamps it before use, and an out-of-range value
     * makes getOrNull lookups in subclasses find nothing.
     */
    protected var primaryIndex = 0
    /**
     * Codes of the overlays that are switched on.
     */
    protected var selectedSecondary: Set<String> = emptySet()

    /** The layers shown one at a time; the first is shown at start. */
    protected abstract val primaryLayers: List<MapLayerPreferenceFragment.Layer>
    /** The overlays that can be switched on and off. */
    protected open val secondaryLayers: List<MapLayerPreferenceFragment.Layer> get() = emptyList()

    /**
     * Called once per map, after the map type and camera listener are set and before the camera is
     * centred; this is where the starting layers from primaryIndex and selectedSecondary are
     * added.
     */
    protected abstract fun onRadarMapReady(map: GoogleMap)
    /**
     * previous is the layer at the old primaryIndex, or null when that index was out of range.
     */
    protected abstract fun showPrimary(previous: MapLayerPreferenceFragment.Layer?, layer: MapLayerPreferenceFragment.Layer)
    /**
     * Does nothing by default, matching the empty default secondaryLayers.
     */
    protected open fun showSecondary(codes: Set<String>) {}
    /**
     * Called after the new value is stored in the opacity field.
     */
    protected abstract fun applyOpacity(opacity: Float)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Turns the name written by onSaveInstanceState back into the constant; with the key
            // absent, the current STANDARD name is used.
            mapType = MapType.valueOf(it.getString(STATE_MAP_TYPE, mapType.name))
            opacity = it.getFloat(STATE_OPACITY, opacity)
            primaryIndex = it.getInt(STATE_PRIMARY, primaryIndex)
            // Rebuilds the set from the saved array; a missing array keeps the empty default.
            selectedSecondary = it.getStringArray(STATE_SECONDARY)?.toSet() ?: selectedSecondary
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_radar, container, false)
        val mapView = view.findViewById<MapView>(R.id.radar_map)
        // Passing null gives the MapView no saved state of its own; centreOn sets the camera again
        // once the map is ready.
        mapView.onCreate(null)
        this.mapView = mapView
        val conditionsView = view.findViewById<RadarConditionsView>(R.id.radar_conditions)
        conditionsView.listener = this
        // The holder wraps both the conditions view and the map view so the presenter's results
        // also move the pin. The temperature unit and format are read once here, so a later unit
        // change only shows on a new view.
        presenter = WeatherConditionsPresenter(ConditionsInteractor.Impl(module.discovery, module.service),
                module.state.temperatureUnit, getString(R.string.temperature_format))
                .apply { attachView(RadarConditionsViewHolder(conditionsView, mapView)) }
        view.findViewById<View>(R.id.radar_layers_button).setOnClickListener { showLayerSheet() }
        view.findViewById<View>(R.id.radar_settings_button).setOnClickListener { showSettingsSheet() }
        // Asynchronous: onMapReady runs later, and map stays null until then.
        mapView.getMapAsync(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // Pauses before super, mirroring onResume, which resumes after super.
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Detaching first keeps late conditions results away from the dropped view, and
        // unsubscribing stops a pending lookup from moving a destroyed map.
        presenter?.detachView()
        subscription?.unsubscribe()
        mapView?.onDestroy()
        mapView = null
        // Cleared so hooks and sheet callbacks arriving later see no map.
        map = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_MAP_TYPE, mapType.name)
        outState.putFloat(STATE_OPACITY, opacity)
        outState.putInt(STATE_PRIMARY, primaryIndex)
        // Bundle has no set type, so the codes are stored as an array; onCreate turns them back
        // into a set.
        outState.putStringArray(STATE_SECONDARY, selectedSecondary.toTypedArray())
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // The restored or chosen map type is applied before the subclass adds its layers.
        googleMap.mapType = googleMapType(mapType)
        googleMap.setOnCameraIdleListener(this)
        onRadarMapReady(googleMap)
        // Missing arguments or a null id make centreOn use the user's current channel.
        centreOn(arguments?.getString(ARG_CHANNEL_ID))
    }

    /** Moves the map to the channel, or to the user's current channel when the id is null. */
    private fun centreOn(channelId: String?) {
        val manager = module.manager
        val known = manager.channels.firstOrNull { it.channelId == channelId }
        // Three cases. A null id takes the manager's current channel, and an id the manager
        // already knows is used at once. Any other id waits for the discovery list and takes its
        // first match, giving null if none matches.
        val channel: Observable<WeatherContentChannel?> = when {
            channelId == null -> Observable.just(manager.currentChannel)
            known != null -> Observable.just(known)
            else -> module.discovery.channels.map { all -> all.firstOrNull { it.channelId == channelId } }
        }
        // Cancels any earlier lookup so a slow discovery result cannot later move the camera away
        // from a newer choice.
        subscription?.unsubscribe()
        // Results are handled on the main thread, where the map is touched. A null channel leaves
        // the camera where it is, and errors are only logged.
        subscription = channel.observeOn(AndroidSchedulers.mainThread()).subscribe({ found ->
            found?.let { map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), ZOOM)) }
        }, { Timber.e(it, "Unable to find weather channel %s", channelId) })
    }

    override fun onCameraIdle() {
        // Runs after each pan or zoom settles, so the conditions pill always describes the point
        // at the centre of the map.
        map?.cameraPosition?.target?.let { presenter?.onLocationChanged(it.latitude, it.longitude) }
    }

    /** Opens the forecast of the channel whose conditions are shown. */
    override fun onConditionsClick() {
        // Uses the channel id of the latest conditions; with no conditions yet, or none carrying
        // an id, the click does nothing.
        presenter?.conditions?.channelId?.let {
            startActivity(WeatherFragmentActivity.newIntent(requireContext(), WeatherFragmentActivity.Feature.FORECAST, it))
        }
    }

    override fun onSelectLocationClick() {
        // The result returns to onActivityResult under REQUEST_CHANNEL.
        startActivityForResult(ChannelSelectionActivity.newIntent(requireContext()), REQUEST_CHANNEL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker only reports that a location was chosen; centreOn(null) then moves the camera
        // to whatever the manager's current channel is now, and any other result goes to super.
        if (requestCode == REQUEST_CHANNEL && resultCode == ChannelSelectionActivity.RESULT_LOCATION_SELECTED) {
            centreOn(null)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showLayerSheet() {
        val primary = primaryLayers
        // With no primary layers, for example in the WSI fragment before its list loads, no sheet
        // opens.
        if (primary.isEmpty()) return
        val secondary = secondaryLayers
        // The saved index is clamped into range, so index 5 with three layers becomes 2. Each
        // secondary layer is marked selected when its code is in selectedSecondary.
        MapLayerPreferenceFragment.bottomDialog(primaryIndex.coerceIn(primary.indices), primary) {
            secondaryLayers = secondary.map {
                MapLayerPreferenceFragment.SelectableLayer(it.label, it.code, it.code in selectedSecondary)
            }.toSet()
        }.build(this).show(requireFragmentManager(), SHEET_TAG)
    }

    private fun showSettingsSheet() {
        // Both sheets share one tag.
        MapSettingsPreferenceFragment.bottomDialog(mapType, opacity).build(this).show(requireFragmentManager(), SHEET_TAG)
    }

    override fun onPrimaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedPrimary: MapLayerPreferenceFragment.Layer) {
        // Read before primaryIndex changes so the subclass can remove the old layer.
        val previous = primaryLayers.getOrNull(primaryIndex)
        // indexOf gives -1 when the chosen layer is not found in primaryLayers, and later
        // getOrNull lookups then find nothing.
        primaryIndex = primaryLayers.indexOf(selectedPrimary)
        showPrimary(previous, selectedPrimary)
    }

    override fun onSecondaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedSecondaryLayers: Set<MapLayerPreferenceFragment.SelectableLayer>) {
        // The whole selection replaces the old one; only codes are kept, so two layers with one
        // code count once.
        selectedSecondary = selectedSecondaryLayers.map { it.code }.toSet()
        showSecondary(selectedSecondary)
    }

    override fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType) {
        this.mapType = mapType
        // Stored even without a map, so onMapReady applies it when the map arrives.
        map?.mapType = googleMapType(mapType)
    }

    override fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float) {
        this.opacity = opacity
        // Stored first, so subclasses can also read it from the opacity field.
        applyOpacity(opacity)
    }

    companion object {
        private const val ARG_CHANNEL_ID = "ARG_CHANNEL_ID"
        private const val STATE_MAP_TYPE = "STATE_MAP_TYPE"
        private const val STATE_OPACITY = "STATE_OPACITY"
        private const val STATE_PRIMARY = "STATE_PRIMARY"
        private const val STATE_SECONDARY = "STATE_SECONDARY"
        private const val SHEET_TAG = "radar_sheet"
        /**
         * Identifies the channel picker's result in onActivityResult.
         */
        private const val REQUEST_CHANNEL = 7
        /**
         * Zoom level used every time centreOn moves the camera.
         */
        private const val ZOOM = 7f
        /**
         * Starting opacity until a saved or chosen value replaces it.
         */
        const val DEFAULT_OPACITY = 0.7f

        /**
         * Generic so the caller gets its own subclass type back; the id is stored even when null,
         * and onMapReady reads it from the arguments.
         */
        fun <F : RadarFragment> withChannel(fragment: F, channelId: String?): F = fragment.apply {
            arguments = Bundle().apply { putString(ARG_CHANNEL_ID, channelId) }
        }

        /**
         * The when is exhaustive, so a new MapType constant must be handled here before the code
         * compiles.
         */
        private fun googleMapType(mapType: MapType) = when (mapType) {
            MapType.STANDARD -> GoogleMap.MAP_TYPE_NORMAL
            MapType.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
            MapType.HYBRID -> GoogleMap.MAP_TYPE_HYBRID
        }
    }
}
