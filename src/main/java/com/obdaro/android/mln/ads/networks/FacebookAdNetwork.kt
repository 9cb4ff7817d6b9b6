/*
 * Marks the Facebook entry as serving only the category stream's native slot. Like DFP it builds
 * no requests, and its shared FACTORY holds no state.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId

/**
 * Facebook Audience Network: backfills the article stream's native ads, which the stream's ad
 * suppliers place themselves.
 */
class FacebookAdNetwork(val config: AdNetworkConfig) : AdNetwork {

    /**
     * For example, CATEGORY/NATIVE is true and ARTICLE/NATIVE is false.
     */
    override fun supports(contextId: ContextId, slotId: SlotId): Boolean =
            contextId == ContextId.CATEGORY && slotId == SlotId.NATIVE

    companion object {
        @JvmField
        val FACTORY = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork = FacebookAdNetwork(networkConfig)
        }
    }
}
