/*
 * Turns each configured ad network into a live AdNetwork, keyed by config id, through factories
 * looked up by network type. It then builds native-ad requesters whose waterfall follows a slot's
 * network order. A manager is never changed after construction. addNetwork instead returns a new
 * manager that carries the existing networks over as a base. A missing factory either throws or is
 * logged, depending on throwOnError.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.app.data.ads.NativeAd
import timber.log.Timber

class AdManager private constructor(
        val adConfiguration: AdConfiguration,
        managerConfig: Config,
        baseNetworks: Map<String, AdNetwork> = emptyMap()
) {

    interface NetworkFactory {

        fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork
    }

    data class Config(
            val factories: Map<NetworkType, NetworkFactory> = mutableMapOf(),
            var throwOnError: Boolean = false
    )

    /**
     * Read from Config once during construction, so setting the Config var later has no effect on
     * this manager.
     */
    private val throwOnError: Boolean
    private val adNetworks: Map<String, AdNetwork>

    init {
        throwOnError = managerConfig.throwOnError

        // Each config whose type has a factory becomes an id-to-network pair; a config without a
        // factory is dropped and logged, or makes construction throw.
        val renderedNetworks = adConfiguration.adNetworks.values.mapNotNull { config ->
            val factory = managerConfig.factories[config.type]
            factory?.createNetwork(config)?.also {
                Timber.d("Created ad network for %s : %s", config.id, it)
            }.also {
                // createNetwork returns a non-null network, so null here means only that no
                // factory matched the type.
                if (it == null) {
                    if (throwOnError) {
                        error("No Factory found to create network ${config.id} of type ${config.type} for config $config")
                    } else {
                        Timber.e("No Factory foudn to create network ${config.id} of type ${config.type} for config $config")
                    }
                }
            }?.let { config.id to it }
        }.toMap()

        // With map plus, a freshly built network replaces a base network that has the same id.
        adNetworks = baseNetworks + renderedNetworks

        Timber.i("Created AdManager with ${adNetworks.size} networks: ${adNetworks.keys}")
    }

    /**
     * The new Config has only this one factory and throwOnError false, so every config of another
     * type is logged as missing rather than thrown.
     */
    fun addNetwork(networkType: NetworkType, networkFactory: NetworkFactory): AdManager {
        return AdManager(
                adConfiguration = adConfiguration,
                managerConfig   = Config(factories = mutableMapOf(networkType to networkFactory)),
                baseNetworks    = adNetworks
        )
    }

    /**
     * Results keep the order of networkNames. Unknown or unsupported names are logged and skipped,
     * but a network of the wrong class always throws, whatever throwOnError is.
     */
    private inline fun <reified T : AdNetwork> findNetworks(
            networkNames: List<String>,
            contextId: ContextId,
            slotId: SlotId
    ): List<T> {
        return networkNames.map { name ->
            val network = adNetworks[name]?.let {
                it as? T ?: error("Found network but it was the wrong type ${it::class.java} (expected ${T::class.java}")
            }
            // Only a found network can fail this check; a missing one falls to the else branch,
            // where it is logged and its null is then filtered out.
            if (network?.supports(contextId, slotId) == false) {
                Timber.w("Found network $name ($network) for $contextId, $slotId but request isn't supported")
                null
            } else {
                if (network == null) {
                    Timber.w("Unable to find configured network with name $name for $contextId, $slotId")
                }
                network
            }
        }.filterNotNull()
    }

    fun createNativeRequester(contextId: ContextId, targeting: AdTargeting): AdRequester<NativeAd> {

        val slotConfig = adConfiguration.getSlotConfiguration(contextId, SlotId.NATIVE)
        val networkNames = slotConfig.networkOrder.map { it.id }
        val nativeNetworks = findNetworks<AdNetwork.Native>(networkNames, contextId, SlotId.NATIVE)
        // Waterfall order follows the slot's networkOrder, minus any networks that were skipped.
        val waterfall = nativeNetworks.map { it.createNativeRequest(contextId) }

        // Combines the caller's targeting with targeting built from the slot configuration.
        val slotTargeting = AdTargeting.update(targeting) {
            it.update(createSlotTargeting(slotConfig))
        }

        return AdRequester<NativeAd>(
                waterfall,
                slotTargeting
        ).also {
            Timber.d("Created native requester for context %s %s %s [%s]", contextId, it, targeting, waterfall)
        }
    }

    companion object {

        @JvmStatic
        fun create(adConfiguration: AdConfiguration, config: Config): AdManager {
            return AdManager(adConfiguration, config)
        }

        /**
         * The block changes a fresh default Config before construction, for example to set
         * throwOnError.
         */
        fun create(adConfiguration: AdConfiguration, block: (Config) -> Unit): AdManager {
            return AdManager(adConfiguration, Config().also(block))
        }
    }
}
