package com.obdaro.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.SwitchPreferenceCompat
import android.util.AttributeSet

/**
 * A switch preference meant to be made and configured in code.
 */
open class ConfigurableSwitchPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : SwitchPreferenceCompat(context, attrs)
