/*
 * Shows a bottom-sheet preference screen where one primary map layer is picked from a radio group
 * and any secondary layers are toggled with switches. Builder packs the choices into the content
 * arguments, and onCreatePreferences reads them back through Builder.fromBundle to build the
 * screen. Each change is reported to the parent fragment's target fragment when it implements
 * OnLayerChangeListener. The hosting dialog is held weakly and is dismissed after a primary pick
 * only when there are no secondary switches.
 */
package com.obdaro.android.mln.app.radar.settings

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.views.bottomsheet.BottomDialogFragment
import com.obdaro.android.mln.views.preferences.CategoryPreference
import com.obdaro.android.mln.views.preferences.ConfigurableSwitchPreference
import com.obdaro.android.mln.views.preferences.RadioPreferenceGroupHelper

/**
 * A preference fragment designed to display specifically on a bottom sheet
 */
class MapLayerPreferenceFragment : PreferenceFragmentCompat(),
        Preference.OnPreferenceClickListener,
        BottomDialogFragment.DialogHostedFragment {

    companion object {
        private const val ARG_PRIMARY_LAYERS = "ARG_PRIMARY_LAYERS"
        private const val ARG_SECONDARY = "ARG_SECONDARY"
        private const val ARG_SELECTED_PRIMARY = "ARG_SELECTED_PRIMARY"

        @JvmStatic
        fun bottomDialogBuilder(selectedIndex: Int, primary: List<Layer>): Builder {
            return Builder(selectedIndex, primary)
        }

        fun bottomDialog(selectedIndex: Int, primary: List<Layer>, config: Builder.() -> Unit) = Builder(selectedIndex, primary)
                .apply { config() }
    }

    class Builder(val selectedIndex: Int, val primary: List<Layer>) {
        var secondaryLayers: Set<SelectableLayer> = emptySet()
        var heightPx: Int = MATCH_PARENT

        /**
         * Stores the selected index and both layer lists in the content arguments under the
         * companion's keys, which fromBundle reads back.
         */
        fun build(target: Fragment? = null): BottomDialogFragment = BottomDialogFragment.Builder(MapLayerPreferenceFragment::class.java, dialogHeight = heightPx)
                .contentArgs {
                    putInt(ARG_SELECTED_PRIMARY, selectedIndex)
                    putParcelableArray(ARG_PRIMARY_LAYERS, primary.toTypedArray())
                    putParcelableArray(ARG_SECONDARY, secondaryLayers.toTypedArray())
                }
                .build(target)

        companion object {
            // A missing selected index becomes -1. Secondary layers are collected into a Set, so
            // equal data-class entries collapse into one.
            fun fromBundle(bundle: Bundle) = Builder(bundle.getInt(ARG_SELECTED_PRIMARY, -1), bundle.getParcelableArray(ARG_PRIMARY_LAYERS).map { it as Layer })
                    .also {
                        it.secondaryLayers = bundle.getParcelableArray(ARG_SECONDARY).map { it as SelectableLayer }.toSet()
                    }
        }
    }

    interface OnLayerChangeListener {
        fun onPrimaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedPrimary: Layer)
        fun onSecondaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedSecondaryLayers: Set<SelectableLayer>)
    }

    /**
     * Writes label and then code. createFromParcel must read them back in that same order.
     */
    data class Layer(val label: String, val code: String) : Parcelable {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(label)
            dest?.writeString(code)
        }

        override fun describeContents() = 0

        companion object {
            @JvmStatic
            val CREATOR: Parcelable.Creator<Layer> = object : Parcelable.Creator<Layer> {
                override fun createFromParcel(source: Parcel?): Layer {
                    val parcel = checkNotNull(source) { "Unable to restore object from null parcel" }
                    return Layer(parcel.readString(), parcel.readString())
                }

                override fun newArray(size: Int): Array<Layer?> = arrayOfNulls(size)
            }
        }
    }

    data class SelectableLayer(val label: String, val code: String, val isSelected: Boolean) : Parcelable {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(label)
            dest?.writeString(code)
            // Stores the flag as a byte, 1 or 0. Reading treats only 1 as true.
            dest?.writeByte(if (isSelected) 1 else 0)
        }

        override fun describeContents() = 0

        companion object {
            @JvmStatic
            val CREATOR: Parcelable.Creator<SelectableLayer> = object : Parcelable.Creator<SelectableLayer> {
                override fun createFromParcel(source: Parcel?): SelectableLayer {
                    val parcel = checkNotNull(source) { "Unable to restore object from null parcel" }
                    return SelectableLayer(parcel.readString(), parcel.readString(), parcel.readByte() == 1.toByte())
                }

                override fun newArray(size: Int): Array<SelectableLayer?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Resolved again on every access. It is null when the parent has no target or the target does
     * not implement the interface, and callbacks are then skipped.
     */
    private val listener
        get() = parentFragment?.targetFragment as? OnLayerChangeListener

    private lateinit var primaryGroup: RadioPreferenceGroupHelper<Layer>
    private lateinit var secondaryGroup: List<ConfigurableSwitchPreference>

    /**
     * Held weakly, so this fragment does not keep the dialog alive. It stays null until
     * setDialogHost is called.
     */
    private var parentDialog: DialogFragment? by WeakRef(null)

    val primaryLayer
        get() = primaryGroup.selectedValue
    /**
     * Switch keys are layer codes. Each checked key is looked up in secondaryLayers, so the
     * returned objects keep their original isSelected value. For example, a layer passed in with
     * isSelected false and now checked is still returned with isSelected false.
     */
    val selectedSecondary
        get() = secondaryGroup.filter { it.isChecked }.mapNotNull { secondaryLayers[it.key] }.toSet()

    override fun setDialogHost(dialogFragment: BottomDialogFragment) {
        parentDialog = dialogFragment
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)
        val config = Builder.fromBundle(arguments)
        // selectedIndex must be a valid index into primary. The -1 default from fromBundle would
        // throw here.
        val primary = config.primary[config.selectedIndex]
        val groupBuilder = RadioPreferenceGroupHelper.Builder(preferenceManager, primary)
        // toSet drops duplicate layers before radio items are created, each keyed by its label.
        config.primary.toSet().forEach { layer ->
            groupBuilder.create(screen, layer.label, layer) {
                title = layer.label
            }
        }

        // Runs on a primary change. It reads secondaryGroup, which is assigned further down this
        // method, so it relies on clicks only arriving after setup is done.
        primaryGroup = groupBuilder.build {
            listener?.onPrimaryLayerChanged(this@MapLayerPreferenceFragment, it)
            if (secondaryGroup.isEmpty()) {
                parentDialog?.dismiss()
            }
        }

        // Keyed by code, so a later layer with the same code replaces an earlier one and each code
        // gets one switch.
        secondaryLayers = config.secondaryLayers.associateBy { it.code }
        secondaryGroup = secondaryLayers.values.map { layer ->
            with(preferenceManager.context) {
                ConfigurableSwitchPreference(this).apply {
                    title = layer.label
                    key = layer.code
                    isChecked = layer.isSelected
                    // Not persisted, so the initial state always comes from the arguments rather
                    // than from stored preferences.
                    isPersistent = false
                    onPreferenceClickListener = this@MapLayerPreferenceFragment
                }
            }
        }

        // The category separator is added only when at least one switch exists.
        if (secondaryGroup.isNotEmpty()) {
            screen.addPreference(CategoryPreference(context))
            secondaryGroup.forEach {
                screen.addPreference(it)
            }
        }

        preferenceScreen = screen
    }

    /**
     * Assigned in onCreatePreferences. Reading selectedSecondary before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var secondaryLayers: Map<String, SelectableLayer>

    override fun onPreferenceClick(preference: Preference?): Boolean {
        // Any switch click reports the whole current checked set, not just the switch that
        // changed. Returning true marks the click as handled.
        listener?.onSecondaryLayerChanged(this, selectedSecondary)
        return true
    }
}
