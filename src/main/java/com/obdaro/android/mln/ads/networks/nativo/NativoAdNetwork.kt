/*
 * Declares a native ad network that an AdManager can build through FACTORY. The factory ignores
 * the given config and returns a new instance on each call. supports answers false for every
 * context and slot pair.
 */
package com.obdaro.android.mln.ads.networks.nativo

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.networks.AdManager
import com.obdaro.android.mln.ads.networks.AdNetwork
import com.obdaro.android.mln.ads.networks.AdRequest
import kotlin.jvm.JvmField

class NativoAdNetwork : AdNetwork.Native {
    companion object {
        @JvmField
        val FACTORY = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork {
                return NativoAdNetwork()
            }
        }
    }

    override fun supports(contextId: ContextId, slotId: SlotId): Boolean {
        // No context and slot pair is reported as supported.
        return false
    }

    override fun createNativeRequest(contextId: ContextId): AdRequest.Native {
        TODO("Overridden Function not implemented yet")
    }
}
