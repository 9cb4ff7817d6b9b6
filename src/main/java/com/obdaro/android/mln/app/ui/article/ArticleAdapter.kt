package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.ScrollProxyFrame

import kotlin.properties.Delegates

class ArticleAdapter(private val articleView: View, adView: View? = null) : RecyclerView.Adapter<ContainerHolder>() {
    enum class ViewType { ARTICLE, AD }
    /**
     * The ID is fixed by position, so the article row is always 0 and the ad row is always 1.
     */
    override fun getItemId(position: Int): Long = when(position) {
        0 -> ViewType.ARTICLE.ordinal.toLong()
        1 -> ViewType.AD.ordinal.toLong()
        else -> throw IllegalStateException("Unknown position $position")
    }

    /**
     * The count becomes 2 only if an ad view is already present, and that row is then reported as
     * inserted.
     */
    fun showArticle() {
        val insertsAd = !showArticle && adView != null
        showArticle = true
        if (insertsAd) notifyItemInserted(1)
        articleView.requestLayout()
    }
    fun isShowingArticle() = showArticle

    private var showArticle = false

    /**
     * The ad always occupies position 1, so each change maps to an insert, remove or change at
     * that index. Before the article shows, the ad row is not counted and nothing is reported.
     */
    var adView: View? by Delegates.observable(adView) { _, old, new ->
        if (old == new || !showArticle) return@observable
        when {
            old == null -> notifyItemInserted(1)
            new == null -> notifyItemRemoved(1)
            else -> notifyItemChanged(1)
        }
    }

    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> ViewType.ARTICLE.ordinal
        1 -> ViewType.AD.ordinal
        else -> throw IllegalArgumentException("Unsupported adapter position $position")
    }

    /**
     * The ad row counts only once the article is shown and an ad exists.
     */
    override fun getItemCount() = if(showArticle && adView != null) 2 else 1

    override fun onBindViewHolder(holder: ContainerHolder?, position: Int) {
        val view = when(position) {
            0 -> articleView
            1 -> adView!!
            else -> throw IllegalArgumentException("Unknown postition $position")
        }
        holder!!.bind(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ContainerHolder {
        // viewType is an ordinal produced by getItemViewType, so it indexes ViewType directly.
        val type = ViewType.values()[viewType]
        val view = when(type) {
            ViewType.ARTICLE -> ScrollProxyFrame(parent!!.context)
            ViewType.AD -> LayoutInflater.from(parent!!.context).inflate(R.layout.article_ad_frame,parent,false) as ViewGroup
        }
        return ContainerHolder(view)
    }

}
