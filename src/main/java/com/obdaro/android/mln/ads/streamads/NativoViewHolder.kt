/*
 * Shows a Nativo ad in the article stream and opens its landing activity on tap.
 * NativoStreamItem.bindHolder starts tracking and then calls setStreamItem, which displays the
 * item's StreamItem and keeps the item for clicks. Before binding, a click does nothing.
 */
package com.obdaro.android.mln.ads.streamads

import android.view.View

import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ImpressionViewHolder

class NativoViewHolder(val articleView: ArticleStreamItemView) : ImpressionViewHolder(articleView), View.OnClickListener {

    private var streamItem: NativoAdSupplier.NativoStreamItem? = null

    init {
        articleView.setOnClickListener(this)
        articleView.bylineView.isAllCaps = false
    }

    fun setStreamItem(item: NativoAdSupplier.NativoStreamItem) {
        articleView.setStreamItem(item.streamItem)
        streamItem = item
    }

    override fun onClick(v: View?) {
        streamItem?.adData?.let { adData ->
            val context = v!!.getContext()
            val intent = NativoLandingActivity.newIntent(context, adData)
            context.startActivity(intent)
        }
    }

}
