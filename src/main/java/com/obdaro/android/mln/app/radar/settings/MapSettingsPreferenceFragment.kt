/*
 * Shows the map style and opacity settings inside a bottom dialog built by bottomDialog, which
 * packs the starting map type name and opacity into the content arguments. onCreatePreferences
 * checks those arguments, inflates the settings XML, and connects the three style radio
 * preferences and the opacity PercentPreference. Each change is forwarded to the listener. opacity
 * and mapType read the live preferences, so they work only after onCreatePreferences has run.
 */
package com.obdaro.android.mln.app.radar.settings

import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat

import com.obdaro.android.mln.R
import com.obdaro.android.mln.views.bottomsheet.BottomDialogFragment
import com.obdaro.android.mln.views.preferences.PercentPreference
import com.obdaro.android.mln.views.preferences.RadioPreferenceGroupHelper

class MapSettingsPreferenceFragment : PreferenceFragmentCompat(), PercentPreference.OnPercentChangedListener {

    private lateinit var radioGroup: RadioPreferenceGroupHelper<MapType>
    private lateinit var opacityPreference: PercentPreference

    val opacity get() = opacityPreference.value
    val mapType: MapType get() = radioGroup.selectedValue

    interface OnMapSettingsChangedListener {
        fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType)
        fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A missing name gives the IllegalStateException, while a name that is not a MapType
        // constant makes valueOf throw instead.
        val mapMode = arguments!!.getString(ARG_MAP_MODE_NAME)
                ?.let(MapType::valueOf)
                ?: throw IllegalStateException("Must specify a valid map mode")
        // The -1 default lies outside 0..1, so a missing opacity is rejected just like 1.5, while
        // 0 and 1 both pass.
        val opacity = arguments!!.getFloat(ARG_OPACITY, -1f)
                .takeIf { it in 0f..1f }
                ?: throw IllegalStateException("Must specify a valid opacity")
        setPreferencesFromResource(R.xml.weather_radar_map_settings, null)

        // mapMode is only the initial selection; the build lambda reports each later pick.
        radioGroup = RadioPreferenceGroupHelper.Builder(preferenceManager, mapMode)
                .find(R.string.map_settings_pref_style_standard, MapType.STANDARD)
                .find(R.string.map_settings_pref_style_satellite, MapType.SATELLITE)
                .find(R.string.map_settings_pref_style_hybrid, MapType.HYBRID)
                .build { listener?.onMapTypeChanged(this, it) }

        val pref = findPreference(getString(R.string.map_settings_pref_key_opacity)) as? PercentPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.map_settings_pref_key_opacity)}")
        // The initial value is set before this fragment registers as the listener.
        pref.value = opacity
        opacityPreference = pref
        opacityPreference.setListener(this)
    }

    /**
     * This is looked up on every call as the parent fragment's target fragment, so changes are
     * silently dropped when that fragment does not implement OnMapSettingsChangedListener.
     */
    private val listener get() = parentFragment?.targetFragment as? OnMapSettingsChangedListener

    override fun onPercentChanged(preference: PercentPreference, percent: Float) {
        listener?.onOpacityChanged(this, percent)
    }

    companion object {
        private const val ARG_MAP_MODE_NAME = "ARG_MAP_MODE_NAME"
        private const val ARG_OPACITY = "ARG_OPACITY"

        @JvmStatic
        fun bottomDialog(mapType: MapType, opacity: Float): BottomDialogFragment.Builder {
            return BottomDialogFragment.Builder(MapSettingsPreferenceFragment::class.java)
                    .contentArgs {
                        putString(ARG_MAP_MODE_NAME, mapType.name)
                        // Opacity is not range-checked here; out-of-range values fail later in
                        // onCreatePreferences.
                        putFloat(ARG_OPACITY, opacity)
                    }
        }
    }
}
