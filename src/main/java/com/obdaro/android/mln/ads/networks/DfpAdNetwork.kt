/*
 * Wraps a DFP entry for the ad manager. It answers supports but builds no native requests, since
 * it implements only the base AdNetwork.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mediation.AppAdvisor

/**
 * Google DFP: banners and the video preroll, whose requests the app makes itself with the
 * Google SDK; DFP serves no native ads here.
 */
class DfpAdNetwork(val config: AdNetworkConfig, val appAdvisor: AppAdvisor) : AdNetwork {

    /**
     * BANNER and VIDEOPLAY count as supported in every context; NATIVE never does.
     */
    override fun supports(contextId: ContextId, slotId: SlotId): Boolean = slotId != SlotId.NATIVE

    class Factory(private val appAdvisor: AppAdvisor) : AdManager.NetworkFactory {

        override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork = DfpAdNetwork(networkConfig, appAdvisor)
    }
}
