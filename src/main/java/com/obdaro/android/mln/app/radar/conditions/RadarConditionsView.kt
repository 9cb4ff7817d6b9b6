/*
 * Lays out a location-select button and, when conditions are bound, a divider, location name,
 * condition icon and temperature in one horizontal strip. bindConditions shows or hides the detail
 * views, and the divider's visibility then stands for all of them. onMeasure adds the button to
 * the wider of the name row and the icon-plus-temperature row, caching both widths for onLayout.
 * onLayout walks a shared cursor left to right and right-aligns the narrower row. Taps on the
 * strip or the button go to the listener.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.bindOrHide
import com.obdaro.android.mln.kotlin.placeView
import com.obdaro.android.mln.kotlin.resName
import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.tools.data.AppColorUtils
import com.obdaro.android.tools.view.MeasureUtils
import com.squareup.picasso.Picasso

class RadarConditionsView @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0)
  : ViewGroup(context, attrs, defStyleAttr),
    View.OnClickListener {

  var listener: ConditionsListener? by WeakRef(null)

  /**
   * Runs before the view properties below, whose findViewOrThrow calls need the inflated layout in
   * place; placing it after them would make them throw.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.view_radar_conditions, this, true)

    setBackgroundResource(R.drawable.drawable_floating_shadow)
    setOnClickListener(this)
  }

  private val targetLocationView: ImageView = findViewOrThrow<ImageView>(R.id.select_location_icon)
  private val dividerView: View = findViewOrThrow<View>(R.id.divider)
  private val conditionIconView: ImageView = findViewOrThrow<ImageView>(R.id.condition_icon)
  private val locationNameView: TextView = findViewOrThrow<TextView>(R.id.location_name)
  private val temperatureView: TextView = findViewOrThrow<TextView>(R.id.temperature)

  init {
    targetLocationView.apply {
      setColorFilter(AppColorUtils.tintColor())
      // The strip and this button both send clicks to onClick, which tells them apart by id.
      setOnClickListener(this@RadarConditionsView)
    }
  }

  private val layoutCursor: Point
  /**
   * Cached by onMeasure for onLayout; both are 0 when the divider is GONE.
   */
  private var detailWidth: Int = 0
  private var locationWidth: Int = 0
  private var buttonPadding: Int = 0

  init {
    layoutCursor = Point(0, 0)
    // 16 dp on each side of the button, in pixels: a density of 2.0 gives 32.
    buttonPadding = (context.resources.displayMetrics.density * 16).toInt()
  }

  // finds a child view of the expected type, failing if it is missing
  private inline fun <reified T : View> findViewOrThrow(id: Int): T =
      findViewById<View>(id) as? T
          ?: throw IllegalStateException("Unable to find view with id " +
              resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)

  fun bindConditions(conditions: WeatherConditionsPresenter.CurrentConditions?) {
    val picasso = Picasso.with(context)
    dividerView.bindOrHide(conditions)
    // A null result from bindOrHide is taken as the no-conditions case; cancelling stops a late
    // icon from loading into the hidden view.
    if (conditionIconView.bindOrHide(conditions) { current ->
          picasso.load(current.iconUrl).into(this)
        } == null) {
      // Cancel any pending icon load when there are no conditions to show.
      picasso.cancelRequest(conditionIconView)
    }
    locationNameView.bindOrHide(conditions) { current ->
      text = current.locationName
    }
    temperatureView.bindOrHide(conditions) { current ->
      text = current.temperature
    }
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      // The strip's own id is matched first; any other view, or a null one, reaches the throwing
      // branch.
      id -> listener?.onConditionsClick()
      targetLocationView.id -> listener?.onSelectLocationClick()
      else -> throw IllegalStateException("Unknown view was clicked " + v.resName())
    }
  }

  override fun onMeasure(widthSpec: Int, heightSpec: Int) {
    // Each child gets the parent's full specs with no space marked used, so each child's size is
    // worked out independently of the others.
    measureChildWithMargins(targetLocationView, widthSpec, 0, heightSpec, 0)
    measureChildWithMargins(dividerView, widthSpec, 0, heightSpec, 0)
    measureChildWithMargins(locationNameView, widthSpec, 0, heightSpec, 0)
    measureChildWithMargins(conditionIconView, widthSpec, 0, heightSpec, 0)
    measureChildWithMargins(temperatureView, widthSpec, 0, heightSpec, 0)

    // Height is the spec's size in every mode; the children's heights don't affect it.
    val height = MeasureSpec.getSize(heightSpec)
    var width = targetLocationView.measuredWidth + MeasureUtils.getMarginWidth(targetLocationView) +
        2 * buttonPadding

    // only add in the detail view widths if we're showing them
    if (dividerView.visibility != View.GONE) {
      width += dividerView.measuredWidth + MeasureUtils.getMarginWidth(dividerView)
      locationWidth = locationNameView.measuredWidth + MeasureUtils.getMarginWidth(locationNameView)
      detailWidth = conditionIconView.measuredWidth + MeasureUtils.getMarginWidth(conditionIconView) +
          temperatureView.measuredWidth + MeasureUtils.getMarginWidth(temperatureView)
      // For example, a button of 48 with no margins and padding of 16 gives 80; a divider of 1
      // plus max(name 120, detail 90) brings the total to 201.
      width += Math.max(locationWidth, detailWidth)
    } else {
      detailWidth = 0
      locationWidth = 0
    }

    setMeasuredDimension(width, height)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    layoutCursor.set(buttonPadding, paddingTop)
    targetLocationView.placeView(layoutCursor)
    // onMeasure reserves the padding on both sides of the button.
    layoutCursor.x += buttonPadding

    // don't lay out anything else if the details are hidden
    if (dividerView.visibility != View.VISIBLE) {
      // onMeasure checks for GONE but this checks for VISIBLE, so an INVISIBLE divider still
      // reserves width with nothing placed in it.
      return
    }

    // shift cursor up to top and to the right of the location button
    layoutCursor.y = paddingTop
    dividerView.placeView(layoutCursor)

    // Top of the second row: the name's height plus its vertical margins.
    val detailBottom = locationNameView.measuredHeight + MeasureUtils.getMarginHeight(locationNameView)
    // If the details are going to take less horizontal space than the location name
    // then right align the details.  Otherwise the location name is right aligned with the details.
    if (locationWidth > detailWidth) {
      layoutCursor.y = paddingTop
      locationNameView.placeView(layoutCursor)

      // right align the other views with the end of that one
      layoutCursor.x -= detailWidth
      // The arithmetic treats x as left at the name's right edge; with a name of 120 and details
      // of 90, the row starts 30 past the name's left edge, so both rows end together.
      conditionIconView.placeView(layoutCursor)
      layoutCursor.y = detailBottom
      temperatureView.placeView(layoutCursor)
    } else {
      // Equal widths also land here; the detail row is placed first, straight after the divider.
      layoutCursor.y = detailBottom
      conditionIconView.placeView(layoutCursor)
      layoutCursor.y = detailBottom
      temperatureView.placeView(layoutCursor)

      // move back over to align the location name
      layoutCursor.x -= locationWidth
      // Backing up by locationWidth makes the name end where the detail row ended; for example,
      // details of 100 and a name of 80 start the name 20 in.
      layoutCursor.y = paddingTop
      locationNameView.placeView(layoutCursor)
    }
  }

  /**
   * measureChildWithMargins casts each child's params to MarginLayoutParams, so these overrides
   * make every child get that type.
   */
  override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams =
      ViewGroup.MarginLayoutParams(context, attrs)

  override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams =
      ViewGroup.MarginLayoutParams(p)

  override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
      ViewGroup.MarginLayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      )

  /**
   * onConditionsClick fires for taps on the strip, and onSelectLocationClick fires for the
   * location button.
   */
  interface ConditionsListener {
    fun onConditionsClick()

    fun onSelectLocationClick()
  }
}
