/*
 * Turns the segmentation manager's current segments into ad key-values. The map is rebuilt on
 * every read, so it follows changes in the segments. create builds an advisor with both segment
 * sources enabled.
 */
package com.obdaro.android.mediation

import android.content.Context

/**
 * Advises ad requests about the user: the segments of a SegmentationManager, sent as targeting.
 */
class AppAdvisor(private val segmentationManager: SegmentationManager) {

    /**
     * One key-value per segment, for example nc_ab_seg=seg03 and ad_group=ad_opt.
     */
    val segmentTargeting: Map<String, String>
        get() = segmentationManager.segments.associate { it.key to it.value }

    companion object {
        @JvmStatic
        fun create(@Suppress("UNUSED_PARAMETER") context: Context): AppAdvisor =
                AppAdvisor(SegmentationManager(enableNcAbSegment = true, enableAdomik = true))
    }
}
