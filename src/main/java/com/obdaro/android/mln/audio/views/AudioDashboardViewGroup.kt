/*
 * A LinearLayout that finds its child controls after inflation and offers setters for the
 * dashboard's image, texts, button states and seek bar. slideAmount maps to a vertical translation
 * of the whole panel. The click and seek listeners are supplied from outside, and the view itself
 * holds no playback state.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.obdaro.android.mln.R
import com.squareup.picasso.Picasso

/**
 * The audio dashboard panel: station image, title, author, previous/play/next and a seek bar.
 * slideAmount slides it down from above its top edge (0) to its place (1).
 */
class AudioDashboardViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle) {

    private lateinit var stationImage: ImageView
    private lateinit var titleView: TextView
    private lateinit var authorView: TextView
    private lateinit var prevButton: ImageButton
    private lateinit var playButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var seekBar: SeekBar

    var slideAmount = 0f
        set(value) {
            field = value
            // With a height of 200, an amount of 0 gives -200 (fully above), 0.5 gives -100 and 1
            // gives 0.
            translationY = -(1f - value) * height
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The inflated layout must contain every one of these ids, since all later setters use
        // these lateinit fields.
        stationImage = findViewById(R.id.dash_station_image)
        titleView = findViewById(R.id.dash_title)
        authorView = findViewById(R.id.dash_author)
        prevButton = findViewById(R.id.prevButton)
        playButton = findViewById(R.id.playButton)
        nextButton = findViewById(R.id.nextButton)
        seekBar = findViewById(R.id.dash_seek_bar)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reassigning the same value reruns the setter so the offset follows the new height;
        // before layout the height is 0, so the offset is 0 too.
        slideAmount = slideAmount
    }

    fun setControlListener(listener: OnClickListener?) {
        prevButton.setOnClickListener(listener)
        playButton.setOnClickListener(listener)
        nextButton.setOnClickListener(listener)
    }

    fun setSeekBarListener(listener: SeekBar.OnSeekBarChangeListener?) = seekBar.setOnSeekBarChangeListener(listener)

    fun setHasNext(hasNext: Boolean) = setEnabled(nextButton, hasNext)

    fun setHasPrevious(hasPrevious: Boolean) = setEnabled(prevButton, hasPrevious)

    /**
     * Loading shows the pause icon but disabled and dimmed, so it cannot be pressed.
     */
    fun setPlayModeLoading() = setPlayMode(R.drawable.ic_action_playback_pause, false)

    fun setPlayModePlaying() = setPlayMode(R.drawable.ic_action_playback_pause, true)

    fun setPlayModePaused() = setPlayMode(R.drawable.ic_action_playback_play, true)

    fun setPositionEnabled(enabled: Boolean, seekable: Boolean) {
        // enabled decides visibility and seekable only decides dragging, so an unseekable source
        // shows a visible but locked bar.
        seekBar.isEnabled = enabled && seekable
        seekBar.visibility = if (enabled) VISIBLE else GONE
    }

    fun updatePosition(positionMs: Int, durationMs: Int) {
        // Max is set before progress so the new progress is not clamped to the old max.
        seekBar.max = durationMs
        seekBar.progress = positionMs
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setAuthor(author: String?) {
        authorView.text = author
    }

    fun setStationImage(url: String?) {
        if (url.isNullOrEmpty()) {
            // Cancelling drops any pending load so that a late result cannot fill the emptied
            // image.
            Picasso.with(context).cancelRequest(stationImage)
            stationImage.setImageDrawable(null)
        } else {
            Picasso.with(context).load(url).fit().centerCrop().into(stationImage)
        }
    }

    fun getSeekPosition() = seekBar.progress

    private fun setPlayMode(drawable: Int, enabled: Boolean) {
        playButton.setImageResource(drawable)
        setEnabled(playButton, enabled)
    }

    private fun setEnabled(button: ImageButton, enabled: Boolean) {
        button.isEnabled = enabled
        // Disabled buttons are also dimmed to 30% alpha.
        button.alpha = if (enabled) 1f else 0.3f
    }
}
