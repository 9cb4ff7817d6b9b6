/*
 * Keeps a fraction in memory, starting at 1, and shows it on a 100-step seek bar in its own
 * layout. Binding turns the fraction into steps, and user moves turn steps back into a fraction
 * for the listener. Setting value clamps it and asks for a rebind.
 */
package com.obdaro.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.SeekBar
import com.obdaro.android.mln.R

/**
 * A preference with a slider for a fraction from 0 to 1. Moves of the slider by the user are
 * reported to the listener; setting value is not. Nothing is stored in shared preferences.
 */
class PercentPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : Preference(context, attrs), SeekBar.OnSeekBarChangeListener {

    interface OnPercentChangedListener {
        fun onPercentChanged(preference: PercentPreference, percent: Float)
    }

    private var listener: OnPercentChangedListener? = null

    private var percent = 1f

    var value: Float
        get() = percent
        set(v) {
            // 1.5 becomes 1 and -0.2 becomes 0. notifyChanged makes the list rebind, which redraws
            // the bar through onBindViewHolder.
            percent = v.coerceIn(0f, 1f)
            notifyChanged()
        }

    init {
        layoutResource = R.layout.preference_percent
        isPersistent = false
    }

    fun setListener(listener: OnPercentChangedListener?) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.percent_seekbar) as SeekBar).apply {
            // The bar's listener is cleared while max and progress are set from code, then
            // restored, so this setup reaches no listener.
            setOnSeekBarChangeListener(null)
            max = STEPS
            // Rounds to the nearest step: 0.456 gives 46.
            progress = Math.round(percent * STEPS)
            setOnSeekBarChangeListener(this@PercentPreference)
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // User values are whole steps: progress 30 gives 0.3. There is no notifyChanged here
            // because the bar already shows that value.
            percent = progress.toFloat() / STEPS
            listener?.onPercentChanged(this, percent)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    private companion object {
        const val STEPS = 100
    }
}
