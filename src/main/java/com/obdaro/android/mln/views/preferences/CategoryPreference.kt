package com.obdaro.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.PreferenceCategory
import android.util.AttributeSet

/**
 * A category header that separates groups of preferences made in code.
 */
open class CategoryPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : PreferenceCategory(context, attrs)
