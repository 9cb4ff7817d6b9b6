/*
 * Builds the vertical spacing rule set for an article card from whichever child view ids are
 * given. Each rule pairs an upper view with a lower view, or with the container bottom, and names
 * a dimension resource for the gap between them. A pairwise rule is added only when both of its
 * ids are non-null. The title, image and summary also each get a rule to the bottom edge, but the
 * byline does not. For example, passing only a title and a summary yields three rules: title to
 * summary, title to bottom and summary to bottom.
 */
package com.obdaro.android.mln.categoryviewer.articlestream

import android.content.res.Resources
import android.support.annotation.IdRes
import com.obdaro.android.mln.R

object SpacingRuleSets {
	fun articleRuleSet(resources: Resources, @IdRes titleView: Int? = null,
										 @IdRes bylineView: Int? = null,
										 @IdRes imageView: Int? = null,
										 @IdRes summaryView: Int? = null): VerticalSpacingViewGroup.RuleSet {
		
		val ruleSet = VerticalSpacingViewGroup.RuleSet()
		
		titleView?.also { title -> 
			bylineView?.also { byline ->
				ruleSet.addResRule(resources, title, byline, R.dimen.stream_margin_border_image)
			}
			imageView?.also { image ->
				ruleSet.addResRule(resources, title, image, R.dimen.stream_margin_title_image)
			}
			summaryView?.also { summary -> 
				ruleSet.addResRule(resources, title, summary, R.dimen.stream_margin_title_description)
			}
			ruleSet.addResRule(resources, title, VerticalSpacingViewGroup.BOTTOM, R.dimen.stream_margin_title_divider)
		}
		
		bylineView?.also { byline -> 
			imageView?.also { image ->
				ruleSet.addResRule(resources, byline, image, R.dimen.stream_margin_border_image)
			}
		}
		
		imageView?.also { image ->
			summaryView?.also { summary -> 
				ruleSet.addResRule(resources, image, summary, R.dimen.stream_margin_image_description)
			}
			ruleSet.addResRule(resources, image, VerticalSpacingViewGroup.BOTTOM, R.dimen.stream_margin_image_divider)
		}
		
		summaryView?.also { summary -> 
			ruleSet.addResRule(resources, summary, VerticalSpacingViewGroup.BOTTOM, R.dimen.stream_margin_description_divider)
		}
		
		return ruleSet
	}
}
