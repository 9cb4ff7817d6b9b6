/*
 * Shows a Facebook native ad as an article stream card. It reuses the parent view's title, image
 * and summary, and adds a call-to-action label and an ad-choices badge. Callers must bind through
 * setItem, since setStreamItem throws. setItem passes the wrapped stream item to the parent and
 * swaps the badge. The measure and layout overrides run the parent pass first, then size and place
 * the two extra children against the image and title bounds.
 */
package com.obdaro.android.mln.categoryviewer.articlestream

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.streamads.FacebookAdSupplier
import com.obdaro.android.mln.kotlin.bindOrHide
import com.obdaro.android.tools.data.AppColorUtils
import com.obdaro.android.tools.view.MeasureUtils
import com.facebook.ads.AdChoicesView

/**
 * Sort of an extension to the ArticleStreamItemView but it is not intended to be used as a more
 * generalized view due to the specificity of the Facebook ad fields and requirements.
 */
internal class FacebookAdStreamItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ArticleStreamItemView(context, attrs, defStyle) {

	/**
	 * Holds the last bound item so that binding the same id again does nothing. Because null ids
	 * compare equal, a null item is also skipped while nothing has been bound yet.
	 */
	private var lastItem: FacebookAdSupplier.FacebookStreamItem? = null

	val ctaView: TextView
	private var adChoiceView: AdChoicesView? = null

	val clickableViews: List<View>
		get() = listOf(titleView, imageView, ctaView, summaryView)

	init {
		LayoutInflater.from(context).inflate(R.layout.view_facebook_stream_item, this, true)

		defaultBottomSpacing = resources.getDimension(R.dimen.stream_margin_description_divider).toInt()

		val foundView: View? = findViewById(R.id.callToAction)
		// Fails fast if the inflated layout has no TextView with this id.
		ctaView = foundView as? TextView
				?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(R.id.callToAction)
						+ " and type " + TextView::class.java.simpleName)
		if (BuildConfig.TEST_MODE) {
			ctaView.setTextColor(AppColorUtils.tintColor())
		}
	}

	override fun setStreamItem(item: StreamItem?) {
		throw IllegalArgumentException("StreamItem should only be set using FacebookStreamItem")
	}

	fun setItem(item: FacebookAdSupplier.FacebookStreamItem?) {
		// Skipping on a matching id avoids rebinding and removing and re-adding the badge when the
		// same ad is set again.
		if (item?.id == lastItem?.id) return
		lastItem = item
		super.setStreamItem(item?.streamItem)
		val ctaAction: String? = item?.streamItem?.callToAction?.orNull()
		setCallToAction(ctaAction)

		// Drops the previous badge before any new one is added.
		adChoiceView?.let(this::removeView)
		item?.nativeAd?.let{ nativeAd ->
			val choiceView = AdChoicesView(context, nativeAd, true)
			choiceView.id = R.id.ad_choice_view
			// Excludes the badge from the spacing layout, so its position comes only from onLayout
			// below.
			VerticalSpacingViewGroup.SpacingLayoutParams.setExcluded(choiceView, true)
			addView(choiceView)
			adChoiceView = choiceView
		}
	}

	fun setCallToAction(ctaAction: String?) {
		ctaView.bindOrHide(ctaAction) {
			text = ctaAction
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		// The extra children are measured after the parent pass, using the same measure specs.
		if (ctaView.visibility != View.GONE) {
			measureChild(ctaView, widthMeasureSpec, heightMeasureSpec)
		}
		adChoiceView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)

		if (ctaView.visibility != View.GONE) {
			// Pins the label's bottom-right corner inside the image's bottom-right corner, inset
			// by its margins. For example, with an image right edge of 500, a right margin of 16
			// and a measured width of 120, x is 484 and the label spans 364 to 484.
			val x = imageView.right - MeasureUtils.getMarginRight(ctaView)
			val y = imageView.bottom - MeasureUtils.getMarginBottom(ctaView)
			ctaView.layout(x - ctaView.measuredWidth, y - ctaView.measuredHeight, x, y)
		}

		adChoiceView?.let { adChoice -> 
			// anchored to the top right of the title view
			val x = titleView.right
			val y = titleView.top
			adChoice.layout(x - adChoice.measuredWidth, y, x, y + adChoice.measuredHeight)
		}
	}

}
