/*
 * Packs the page, the slot targeting and the user's segments into one Bundle for Google mobile ads
 * mediation.
 */
package com.obdaro.android.mln.ads.adapters

import android.os.Bundle
import com.obdaro.android.mediation.AppAdvisor
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.admob.AdMobExtras

object GoogleAdRequestUtils {

    /**
     * One AdMobExtras holding the page (category, subcategory, when known), the slot's targeting
     * and the user's segments, all as Strings.
     */
    @JvmStatic
    fun getMediationExtras(appAdvisor: AppAdvisor, category: String?, subcategory: String?, targeting: Map<String, String>?): List<NetworkExtras> {
        val extras = Bundle()
        category?.let { extras.putString("category", it) }
        subcategory?.let { extras.putString("subcategory", it) }
        // Each later put overwrites an earlier key, so a segment key beats a slot key of the same
        // name, and a slot key "category" replaces the page's category.
        targeting?.forEach { (key, value) -> extras.putString(key, value) }
        appAdvisor.segmentTargeting.forEach { (key, value) -> extras.putString(key, value) }
        return listOf(AdMobExtras(extras))
    }
}
