/*
 * Displays one article stream row. The constructor inflates the layout, looks up the child views,
 * sets their fonts and builds the vertical spacing rule set for the parent group. setStreamItem
 * passes each field of a StreamItem to its own setter, and each setter binds one child through
 * bindOrHide. After the parent's own measure and layout pass, the debug text is sized and placed
 * on top of the image, or over the padded content area when the image is gone.
 */
package com.obdaro.android.mln.categoryviewer.articlestream

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.bindOrHide
import com.obdaro.android.tools.data.AppColorUtils
import com.obdaro.android.tools.data.FontUtils
import com.obdaro.android.tools.data.StringUtils
import com.obdaro.android.mln.views.PlaceholderDrawable
import com.obdaro.mlndata.content.Article
import com.squareup.picasso.Picasso

/**
 * The class is open so subclasses can override setStreamItem. The ruleSet assigned in the
 * constructor is what the parent VerticalSpacingViewGroup uses to space the children.
 */
open class ArticleStreamItemView
    : VerticalSpacingViewGroup {
    val titleView: TextView
    val bylineView: TextView
    val imageView: ImageView
    val summaryView: TextView
    val debugTextView: TextView

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle) {
        // attachToRoot is true, so the inflated children become direct children of this group, and
        // findView can find them by id.
        LayoutInflater.from(context).inflate(R.layout.view_article_stream_item, this, true)

        this.titleView = findView<TextView>(R.id.headerImageTitle).apply {
            FontUtils.setTypeface(this, FontUtils.InternalFont.ROBOTO_MEDIUM)
        }

        this.bylineView = findView<TextView>(R.id.borderText).apply {
            FontUtils.setTypeface(this, FontUtils.InternalFont.ROBOTO_MEDIUM)
            // Only TEST_MODE builds override the byline colour with the app tint colour.
            if (BuildConfig.TEST_MODE) {
                setTextColor(AppColorUtils.tintColor())
            }
        }

        this.imageView = findView<ImageView>(R.id.headerImage)

        this.summaryView = findView<TextView>(R.id.articleSummary).apply {
            FontUtils.setTypeface(this, FontUtils.InternalFont.ROBOTO_MEDIUM)
        }

        this.debugTextView = findView<TextView>(R.id.debug_text)

        // The rule set only knows the title, byline, image and summary ids. The debug text gets no
        // spacing rule and is positioned by onMeasure and onLayout instead.
        this.ruleSet = SpacingRuleSets.articleRuleSet(
            resources,
            titleView.id,
            bylineView.id,
            imageView.id,
            summaryView.id
        )
    }

    // If the id is missing or the view has another type, the safe cast yields null and an
    // IllegalStateException is thrown naming the resource entry and the expected class. A layout
    // mismatch therefore fails at construction rather than on first use.
    private inline fun <reified T : View> findView(id: Int): T {
        val view: View? = findViewById(id)
        return view as? T
            ?: throw IllegalStateException(
                "Unable to find view with id " + resources.getResourceEntryName(id) +
                    " and type " + T::class.java.simpleName
            )
    }

    // A null item sends null to every setter, and setStyle then falls back to NORMAL. setImage
    // also changes summaryView.maxLines, so after this call the summary limit matches the image's
    // visibility.
    open fun setStreamItem(item: StreamItem?) {
        setTitle(item?.title?.orNull())
        setByline(item?.borderMessage?.orNull())
        setImage(item?.imageUrl?.orNull())
        setSummary(item?.description?.orNull())
        setStyle(item?.style?.orNull())
        setDebugText(item?.debugText?.orNull())
    }

    fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    fun setByline(byline: String?) {
        bylineView.bindOrHide(byline) { text = it }
    }

    fun setImage(imageUrl: String?) {
        // fit() waits until imageView is measured and then resizes to its bounds. centerCrop fills
        // those bounds. The stub drawable shows until the load finishes.
        val picasso = Picasso.with(context)
        imageView.bindOrHide(imageUrl) {
            picasso.load(it)
                .placeholder(PlaceholderDrawable.getStub(context))
                .fit()
                .centerCrop()
                .into(this)
        }
        // The visibility is read after bindOrHide has run, so an image that was hidden picks the
        // larger no-image limit, stream_wo_img_summary_max_lines.
        val rId = if (imageView.visibility == View.VISIBLE) {
            R.integer.stream_w_img_summary_max_lines
        } else {
            R.integer.stream_wo_img_summary_max_lines
        }
        summaryView.maxLines = resources.getInteger(rId)
    }

    fun setSummary(summary: String?) {
        summaryView.bindOrHide(summary) {
            // Whitespace is compressed first and then the text is capped at 800 characters. A
            // 1200-character summary shows its first 800, and a 300-character one is kept whole.
            val compressedSummary = StringUtils.compressWhitespace(it)
            text = compressedSummary.substring(0, Math.min(compressedSummary.length, 800))
        }
    }

    fun setStyle(style: Article.Style?) {
        // A missing style is treated as NORMAL, so the title and background colours are always
        // reset to one of the three pairs.
        val safeStyle = style ?: Article.Style.NORMAL
        val titleColorId: Int
        val backgroundColorId: Int
        when (safeStyle) {
            Article.Style.NORMAL -> {
                titleColorId = R.color.article_stream_title_color_normal
                backgroundColorId = R.color.stream_background_color
            }
            Article.Style.IMPORTANT -> {
                titleColorId = R.color.article_stream_title_color_important
                backgroundColorId = R.color.article_stream_background_color_important
            }
            Article.Style.WARNING -> {
                titleColorId = R.color.article_stream_title_color_warning
                backgroundColorId = R.color.article_stream_background_color_warning
            }
        }

        val theme = context.theme

        // The colours are resolved against the context theme, so themed colour resources resolve
        // correctly.
        titleView.setTextColor(ResourcesCompat.getColor(resources, titleColorId, theme))
        setBackgroundColor(ResourcesCompat.getColor(resources, backgroundColorId, theme))
    }

    fun setDebugText(text: String?) {
        debugTextView.bindOrHide(text) {
            this.text = it
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent measures first, so this view's measured size and the image's measured size
        // are known before the debug text is sized to match.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The debug text overlays the image, or the whole content area when there is no image
        if (debugTextView.visibility != View.GONE) {
            if (imageView.visibility == View.GONE) {
                // With no image, the debug text fills the area inside the padding. For example, a
                // 400px-wide row with 16px padding on each side gives an EXACTLY spec of 368px.
                val width = MeasureSpec.makeMeasureSpec(
                    measuredWidth - paddingLeft - paddingRight,
                    MeasureSpec.EXACTLY
                )

                val height = MeasureSpec.makeMeasureSpec(
                    measuredHeight - paddingTop - paddingBottom,
                    MeasureSpec.EXACTLY
                )

                debugTextView.measure(
                    width,
                    height
                )
            } else {
                val width = MeasureSpec.makeMeasureSpec(imageView.measuredWidth, MeasureSpec.EXACTLY)
                val height =
                    MeasureSpec.makeMeasureSpec(imageView.measuredHeight, MeasureSpec.EXACTLY)
                debugTextView.measure(
                    width,
                    height
                )
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The parent lays out the children first, so the image bounds are final before the debug
        // text is placed over them.
        super.onLayout(changed, l, t, r, b)

        if (debugTextView.visibility != View.GONE) {
            if (imageView.visibility == View.GONE) {
                // The text is placed at the padding origin, which matches the padded size given in
                // onMeasure.
                debugTextView.layout(
                    paddingLeft,
                    paddingTop,
                    paddingLeft + debugTextView.measuredWidth,
                    paddingTop + debugTextView.measuredHeight
                )
            } else {
                debugTextView.layout(
                    imageView.left,
                    imageView.top,
                    imageView.right,
                    imageView.bottom
                )
            }
        }
    }

    private fun updateDebugTextVisibility() {
        // The debug text stays hidden when its text is blank or when there is no image to overlay.
        if (debugTextView.text.isNullOrBlank() || imageView.visibility == View.GONE) {
            debugTextView.visibility = View.GONE
        } else {
            debugTextView.visibility = View.VISIBLE
        }
    }

}
