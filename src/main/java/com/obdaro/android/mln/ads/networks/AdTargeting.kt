/*
 * Immutable page and user targeting. update returns a copy whose key-value map is merged through a
 * Builder, and the original is never changed.
 */
package com.obdaro.android.mln.ads.networks

import android.location.Location
import com.obdaro.ads.config.SlotConfiguration

/**
 * What an ad request tells the network about the page and the user.
 */
data class AdTargeting(
        val category: String?,
        val subcategory: String?,
        val location: Location?,
        val keyValues: Map<String, String> = emptyMap()
) {

    class Builder internal constructor(targeting: AdTargeting) {
        /**
         * A copy, so block never touches the original's map. Existing keys keep their order and
         * new keys follow them.
         */
        internal val keyValues = LinkedHashMap(targeting.keyValues)

        /**
         * Adds the key-values; a key already present takes the new value.
         */
        fun update(values: Map<String, String>) {
            // For example, {a=1} updated with {a=2, b=3} gives {a=2, b=3}, with a keeping its
            // first place.
            keyValues.putAll(values)
        }
    }

    companion object {

        @JvmStatic
        fun update(targeting: AdTargeting, block: (Builder) -> Unit): AdTargeting =
                targeting.copy(keyValues = Builder(targeting).also(block).keyValues)
    }
}

/**
 * The key-values the slot adds to each of its requests.
 */
fun createSlotTargeting(slotConfig: SlotConfiguration): Map<String, String> = slotConfig.targeting
