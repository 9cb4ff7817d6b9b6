/*
 * Builds a list of key/value segments from two flags. An NcAb segment draws a 0..9 bucket once and
 * keeps its value after the first read. An Adomik segment rolls a new value on every read. The
 * list itself is built once per manager.
 */
package com.obdaro.android.mediation

import java.security.SecureRandom

class SegmentationManager(
        enableNcAbSegment: Boolean,
        enableAdomik: Boolean
) {

    /**
     * Built on first access, NcAb first, then Adomik; a disabled segment is left out, so the list
     * is empty when both flags are false.
     */
    val segments: List<Segment> by lazy {
        createSegments(enableNcAbSegment = enableNcAbSegment, enableAdomik = enableAdomik)
    }

    sealed class Segment(
            val key: String
    ) {

        val value: String
            get() = when (this) {
                is NcAb -> this.segment
                is Adomik -> this.segment
            }

        class NcAb(
                stableId: Int
        ) : Segment("nc_ab_seg") {

            val segment by lazy {
                // This range covers every value abSegment returns, so for example 3 gives "seg03";
                // any other id gives the none value.
                when (stableId) {
                    in 0..9 -> "${NC_AB_SEG}$stableId"
                    else -> NC_AB_SEG_NONE
                }
            }

            companion object {
                private const val NC_AB_SEG = "seg0"
                private const val NC_AB_SEG_NONE = "seg_none"
            }
        }

        class Adomik : Segment("ad_group") {

            /**
             * Not cached, so two reads of value can give different strings.
             */
            val segment: String get() = computeSegmentName(Math.random())

            internal fun computeSegmentName(roll: Double): String {
                return when {
                    // A roll of 0.057 gives floor(5.7) = 5, so "ad_ex5"; this branch yields ad_ex0
                    // through ad_ex8 (9%), rolls from 0.09 up to 0.10 give ad_bc (1%), and the
                    // rest give ad_opt (90%).
                    roll < 0.09 -> "$ADOMIK_EX${Math.floor(100 * roll).toInt()}"
                    roll < 0.10 -> ADOMIK_BC
                    else -> ADOMIK_OPT
                }
            }

            companion object {
                private const val ADOMIK_EX = "ad_ex"
                private const val ADOMIK_BC = "ad_bc"
                private const val ADOMIK_OPT = "ad_opt"
            }
        }
    }
}

private fun createSegments(
        enableNcAbSegment: Boolean,
        enableAdomik: Boolean
) = listOfNotNull(
        if (enableNcAbSegment) SegmentationManager.Segment.NcAb(abSegment()) else null,
        if (enableAdomik) SegmentationManager.Segment.Adomik() else null
)

internal fun abSegment(): Int {
    // nextInt(10) returns 0..9 inclusive, which matches the bucket range NcAb accepts.
    return SecureRandom().nextInt(10)
}
