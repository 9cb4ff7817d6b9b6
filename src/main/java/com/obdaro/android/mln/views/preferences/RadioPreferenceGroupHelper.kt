/*
 * Each option pairs a CheckBoxPreference with a value. The Builder collects options in call order,
 * either by creating new boxes in a group or by finding existing ones by key, and build wires them
 * up. The helper owns each box's change listener. Checking a box unchecks every box with a
 * different value, records selectedValue and calls onChange.
 */
package com.obdaro.android.mln.views.preferences

import android.support.annotation.StringRes
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.PreferenceGroup
import android.support.v7.preference.PreferenceManager
import com.obdaro.android.mln.R

/**
 * Makes check box preferences act as one radio group: exactly one is checked, and checking another
 * reports its value. Nothing is stored in shared preferences.
 */
class RadioPreferenceGroupHelper<T> private constructor(private val options: List<Pair<CheckBoxPreference, T>>,
                                                        initial: T,
                                                        private val onChange: (T) -> Unit) {
    var selectedValue: T = initial
        private set

    init {
        options.forEach { (pref, value) ->
            pref.isPersistent = false
            // Values are compared with equals. If initial matches no option, every box starts
            // unchecked while selectedValue still reports initial.
            pref.isChecked = value == initial
            // A false return leaves the box as it was; true lets it take the new state.
            pref.setOnPreferenceChangeListener { _, checked -> select(value, checked as Boolean) }
        }
    }

    private fun select(value: T, checked: Boolean): Boolean {
        // Unchecking the selected one is refused, so one always stays checked.
        if (!checked) return false
        // Unchecking in code doesn't go through the change listener, so select isn't called again
        // for the other boxes.
        options.forEach { (pref, v) -> if (v != value) pref.isChecked = false }
        selectedValue = value
        onChange(value)
        return true
    }

    class Builder<T>(private val preferenceManager: PreferenceManager, private val initial: T) {
        private val options = mutableListOf<Pair<CheckBoxPreference, T>>()

        /** Adds a new radio preference with the key to the group. */
        fun create(group: PreferenceGroup, key: String, value: T, init: CheckBoxPreference.() -> Unit): Builder<T> {
            val pref = CheckBoxPreference(preferenceManager.context).apply {
                this.key = key
                widgetLayoutResource = R.layout.preference_widget_radio
                // init runs after the key and widget layout are set, so it can override either
                // one.
                init()
            }
            group.addPreference(pref)
            options += pref to value
            return this
        }

        /** Takes the check box preference of the shown screen whose key is the string. */
        fun find(@StringRes key: Int, value: T): Builder<T> {
            val name = preferenceManager.context.getString(key)
            // A missing key and a preference of another type both end in the exception below.
            val pref = preferenceManager.findPreference(name) as? CheckBoxPreference
                    ?: throw IllegalStateException("Unable to find check box preference $name")
            options += pref to value
            return this
        }

        /** The initial value is checked without calling onChange. */
        fun build(onChange: (T) -> Unit) = RadioPreferenceGroupHelper(options, initial, onChange)
    }
}
