/*
 * Contract for a configured network. supports tells whether it serves a context and slot, and
 * native networks also build per-context requests for a waterfall.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId

/**
 * One ad network built from the configuration.
 */
interface AdNetwork {

    fun supports(contextId: ContextId, slotId: SlotId): Boolean

    /**
     * A network that serves native ads.
     */
    interface Native : AdNetwork {

        /**
         * Call only where supports is true for NATIVE; MlnAdNetwork throws for other contexts.
         */
        fun createNativeRequest(contextId: ContextId): AdRequest.Native
    }
}
