/*
 * Shows a play/pause floating button and a card holding a station image, and uses a blurred,
 * darkened copy of the same image as the view's own background. setStationImage cancels pending
 * Picasso loads, then either loads the url twice (a fitted copy into stationTarget and a blurred
 * crop into backgroundTarget) or clears both. Loading needs a nonzero measured size, so before the
 * first layout it is retried after the next layout pass. Each image callback replaces a background
 * and requests a layout. onMeasure then sizes the card to the image's intrinsic aspect ratio,
 * decides whether the button sits below or over it, and stores that choice in centerButton for
 * onLayout.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.design.widget.FloatingActionButton
import android.support.transition.TransitionManager
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.obdaro.android.mln.R
import com.obdaro.android.tools.picasso.BlurTransformation
import com.obdaro.android.tools.view.MeasureUtils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.properties.Delegates

class StreamingAudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {

    companion object {
        private val TRANSITION_TIMEOUT_MS = 500
    }

    /**
     * Routes all three Picasso callbacks to one lambda, so the placeholder, the error drawable or
     * the loaded bitmap each simply replace what is shown; a missing placeholder or error drawable
     * arrives as null and clears the image.
     */
    class DrawableTarget(val resources: Resources, val onDrawable: (Drawable?) -> Unit) : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            onDrawable(placeHolderDrawable)
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            onDrawable(errorDrawable)
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            onDrawable(BitmapDrawable(resources, bitmap))
        }
    }



    private val stationImage: CardView
    private val mediaButton : FloatingActionButton
    private val backgroundTarget : DrawableTarget
    private val stationTarget: DrawableTarget
    /**
     * Set when a real load starts and nulled by clearImage; onStationImageLoad uses it to tell
     * slow loads from fast ones.
     */
    private var loadStartTime : Long? = null

    /**
     * The url last accepted by setStationImage, used to skip repeated calls and checked by the
     * deferred load in loadImage.
     */
    private var imageUrl : String? = null
    private var isPlaying = false


    /**
     * Pixel sizes read from styled attributes; these are plain vars, so assigning one does not
     * remeasure until something calls requestLayout.
     */
    var buttonSize = 0
    var innerPadding = 0
    var outerPadding = 0
    /**
     * Written by onMeasure and read by onLayout, so it is only valid after a measure pass.
     */
    private var centerButton = false

    /**
     * A ratio (0-1f) that indicates how dark to tint the background image
     */
    var darkTintAlpha: Float by Delegates.observable(0f) { prop, old, new ->
        background?.colorFilter = darkColorFilter
    }

    /**
     * Receives the state from before the click; the view never flips isPlaying itself, so the
     * caller must call setPlaying to change the icon.
     */
    var onControlClickListener: ((isPlaying: Boolean)->Unit)? = null

    init {
        stationImage = CardView(context)
        stationImage.visibility = View.GONE

        mediaButton = FloatingActionButton(context)
        // Converts 8dp to pixels, e.g. 16px at density 2.0.
        mediaButton.compatElevation = 8 * resources.displayMetrics.density
        backgroundTarget = DrawableTarget(resources) { onBackgroundImageLoad(it) }
        stationTarget = DrawableTarget(resources) { onStationImageLoad(it) }

        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.StreamingAudioView)
        buttonSize = styledAttrs.getDimension(R.styleable.StreamingAudioView_sav_buttonSize,0f).toInt()
        innerPadding = styledAttrs.getDimension(R.styleable.StreamingAudioView_sav_innerPadding,0f).toInt()
        outerPadding = styledAttrs.getDimension(R.styleable.StreamingAudioView_sav_outerPadding,0f).toInt()
        // Clamped to 0..1, so 1.5 becomes 1; the assignment also runs the observer, which
        // reapplies the filter to whatever background the view already has.
        darkTintAlpha = Math.max(0f, Math.min(1f, styledAttrs.getFloat(R.styleable.StreamingAudioView_sav_darkTintAlpha,0f)))
        styledAttrs.recycle()

        addView(mediaButton)
        addView(stationImage)

        mediaButton.setOnClickListener {
            onControlClickListener?.invoke(isPlaying)
        }
        // Starts with the play icon and isPlaying false.
        setPlaying(false)
    }





    /**
     * Builds a new filter on each read: black with alpha darkTintAlpha * 255 painted over the
     * image, e.g. 0.5 gives alpha 127.
     */
    private val darkColorFilter : ColorFilter
        get() {
            val color = ColorUtils.setAlphaComponent(Color.BLACK, (darkTintAlpha * 255).toInt())
            return PorterDuffColorFilter(color, PorterDuff.Mode.SRC_OVER)
        }

    /**
     * Calling again with the same url does nothing, so an in-flight or finished load is not
     * restarted.
     */
    public fun setStationImage(url: String?) {
        if (url != imageUrl) {
            val picasso = Picasso.with(context)
            picasso.cancelRequest(stationTarget)
            picasso.cancelRequest(backgroundTarget)
            if (url != null) {
                loadImage(url)
            } else {
                clearImage()
            }
            // Stored after loadImage returns; a deferred load compares against this value only in
            // a later layout callback, by which time it matches.
            imageUrl = url
        }
    }

    fun setPlaying(playing: Boolean) {
        isPlaying = playing
        val drawable = when (playing) {
            true -> R.drawable.ic_streaming_audio_pause
            false -> R.drawable.ic_streaming_audio_play_arrow
        }
        mediaButton.setImageResource(drawable)
    }

    /**
     * SRC_IN keeps the shape of the button's background but replaces its colour; nothing happens
     * when the button has no background.
     */
    fun setTint(@ColorInt color: Int) {
        mediaButton.background?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

     /**
      * Pending loads are cancelled so neither target updates a detached view.
      */
     override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val picasso = Picasso.with(context)
        picasso.cancelRequest(stationTarget)
        picasso.cancelRequest(backgroundTarget)
        // The cancelled image loads again when the same url is set after a reattach.
        imageUrl = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        //The button is always measured at exactly its configured size
        mediaButton.measure(
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY))
        // If the image has a specific size we will respect it, so long as it fits into our constraints
        // We want the image to match it's aspect ratio, otherwise we will want to center the button
        // on top of it
        val bgHeight = stationImage.background?.intrinsicHeight ?: -1
        val bgWidth = stationImage.background?.intrinsicWidth ?: -1
        // Intrinsic width over height, e.g. 400x200 gives 2.0; without a background it is -1/-1,
        // but it is then unused.
        val bgAspectRatio = bgWidth.toFloat() / bgHeight

        val fixedWidth : Int
        val fixedHeight : Int

        // Only a background with a positive intrinsic size can drive the image size; otherwise
        // only the button is measured.
        val canCustomMeasure = bgHeight > 0 && bgWidth > 0
        val shouldCenterButton =
        if (canCustomMeasure) {
            // EXACTLY fills the space inside outerPadding, AT_MOST never grows past the intrinsic
            // size, and UNSPECIFIED uses the intrinsic size.
            val imageWidth = when(widthMode) {
                MeasureSpec.EXACTLY -> widthSize - 2* outerPadding
                MeasureSpec.AT_MOST -> Math.min(bgWidth, widthSize - 2 * outerPadding)
                else -> bgWidth
            }
            val imageHeight = when(heightMode) {
                MeasureSpec.EXACTLY -> heightSize - 2* outerPadding
                MeasureSpec.AT_MOST -> Math.min(bgHeight, heightSize - 2 * outerPadding)
                else -> bgHeight
            }
            val widthOver = imageWidth - bgWidth
            val heightOver = imageHeight - bgHeight
            val newWidth : Int
            val newHeight : Int
            // Scales along the axis with less room relative to the intrinsic size. E.g. image
            // 400x200 in 300x300: widthOver -100, heightOver 100, so width is bound, giving
            // 300x150.
            if (widthOver < heightOver) {
                newWidth = imageWidth
                newHeight = (imageWidth / bgAspectRatio).toInt()
            } else {
                newWidth = (imageHeight * bgAspectRatio).toInt()
                newHeight = imageHeight
            }


            //Let's measure the image, we want it to be either it's explicit size or the max size we can allot it
            stationImage.measure(
                    MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY))

            val combinedHeight = newHeight + buttonSize + innerPadding + 2*outerPadding
            // maxHeight is combinedHeight passed through MeasureUtils.clampToSpec against the
            // height spec; when it comes back smaller, the stacked layout does not fit.
            val maxHeight = MeasureUtils.clampToSpec(combinedHeight, heightMeasureSpec)
            // Wide enough for whichever is wider of image and button, plus padding on both sides.
            fixedWidth = Math.max(newWidth, buttonSize) + 2*outerPadding
            // If the image and the button can't be stacked within the height spec, the button is
            // centered over the image instead. The value of this if becomes shouldCenterButton.
            if (combinedHeight > maxHeight) {
                fixedHeight = Math.max(newHeight,buttonSize) + 2*outerPadding
                true
            } else {
                fixedHeight = combinedHeight
                false
            }
        } else {
            // With no image, the view is just the padded button, drawn centered.
            fixedWidth = buttonSize + 2*outerPadding
            fixedHeight = buttonSize + 2*outerPadding
            true
        }
        centerButton = shouldCenterButton
        setMeasuredDimension(
                MeasureUtils.clampToSpec(fixedWidth, widthMeasureSpec),
                MeasureUtils.clampToSpec(fixedHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // The button is horizontally centered in both layouts.
        val buttonLeft = (measuredWidth - mediaButton.measuredWidth)/2
        if (centerButton) {
            val buttonTop = (measuredHeight - mediaButton.measuredHeight)/2
            mediaButton.layout(buttonLeft,
                    buttonTop,
                    buttonLeft + mediaButton.measuredWidth,
                    buttonTop + mediaButton.measuredHeight)
            // A GONE card keeps no valid measured size, so it is skipped.
            if (stationImage.visibility != View.GONE) {
                val imageLeft = (measuredWidth - stationImage.measuredWidth) / 2
                val imageTop = (measuredHeight - stationImage.measuredHeight) / 2
                stationImage.layout(imageLeft,
                        imageTop,
                        imageLeft + stationImage.measuredWidth,
                        imageTop + stationImage.measuredHeight)
            }
        } else {
            // Stacked layout: the image is pinned at outerPadding from the top and the button is
            // centered in the space left below it.
            val imageLeft = (measuredWidth - stationImage.measuredWidth)/2
            val imageTop = outerPadding
            val imageBottom = imageTop + stationImage.measuredHeight
            stationImage.layout(imageLeft,imageTop,imageLeft + stationImage.measuredWidth, imageBottom)

            // E.g. height 400, imageBottom 216, innerPadding 16, button 56 gives buttonSpace 112
            // and buttonTop 272.
            val buttonSpace = measuredHeight - imageBottom - innerPadding - mediaButton.measuredHeight
            val buttonTop = imageBottom + (buttonSpace / 2)
            mediaButton.layout(buttonLeft,
                    buttonTop,
                    buttonLeft + mediaButton.measuredWidth,
                    buttonTop + mediaButton.measuredHeight)
        }
    }

    internal fun loadImage(url : String) {
        // Both requests resize to the measured size, so nothing is requested while either
        // dimension is zero.
        if (measuredWidth > 0 && measuredHeight > 0) {
            loadStartTime = System.currentTimeMillis()
        //ensure that any previous image does not try to load into this view
        val picasso = Picasso.with(context)
        picasso.cancelRequest(stationTarget)
        val imageRequest = picasso.load(url)
        // The card image fits inside the padded area, e.g. a 360x400 view with outerPadding 16
        // requests 328x368, centered inside.
        imageRequest.resize(measuredWidth - 2 * outerPadding, measuredHeight - 2 * outerPadding).centerInside()
                .into(stationTarget)

        picasso.cancelRequest(backgroundTarget)
        // The background covers the whole view, cropped to fill it, then blurred.
        picasso.load(url).resize(measuredWidth, measuredHeight)
                .centerCrop()
                .transform(BlurTransformation(context, 25f, 0.1f))
                .into(backgroundTarget)
        } else {
            // Not measured yet, retry once the next layout pass has happened
            addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                // Removes itself first so the retry runs at most once per deferral.
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    removeOnLayoutChangeListener(this)
                    // A url changed or cleared in the meantime is not loaded.
                    if (url == imageUrl) loadImage(url)
                }
            })
        }
    }

    /**
     * Nulling loadStartTime makes timeInLoad 0, so clearing never animates.
     */
    private fun clearImage() {
        loadStartTime = null
        onBackgroundImageLoad(null)
        onStationImageLoad(null)
    }

    /**
     * Applies the current darkness before installing the drawable as the view background; null
     * removes the background.
     */
    private fun onBackgroundImageLoad(drawable: Drawable?) {
        drawable?.colorFilter = darkColorFilter
        background = drawable
    }

    private fun onStationImageLoad(drawable: Drawable?) {
        val timeInLoad = loadStartTime?.let { System.currentTimeMillis() - it } ?: 0L
        // Animates only when an image appears where there was none and the load took over 500ms,
        // so fast or cached loads swap in instantly.
        if (stationImage.background == null
                && timeInLoad > TRANSITION_TIMEOUT_MS) {
            TransitionManager.beginDelayedTransition(this)
        }
        stationImage.background = drawable
        stationImage.visibility = if (drawable == null) View.GONE else View.VISIBLE
        // onMeasure depends on the card's drawable size and visibility, so each change needs a new
        // measure pass.
        requestLayout()
    }
}
