/*
 * Hosts either a radar or a forecast fragment for one channel, chosen by two intent extras that
 * newIntent writes and onCreate reads back. onCreate sets up the layout and toolbar, turns the
 * feature name back into a Feature, and hands off to showRadar or showForecast. Each of those
 * replaces the fragment container and sets the title. When an extra is missing or the name does
 * not parse, the activity shows a short toast and finishes. Ads use the category banner slot.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Toast

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.SlotConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment
import com.obdaro.android.mln.application.AdExpirableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.common.base.Optional

class WeatherFragmentActivity : AdExpirableActivity() {
    enum class Feature { RADAR, FORECAST }

    override fun getCategoryName(): String? {
        return "NON_NAV_WX_CAT"
    }

    override fun getSubcategoryName(): String? {
        return "NON_NAV_WX_SUBCAT"
    }

    override fun getCategoryId(): String {
        return "-1"
    }

    override fun getSubcategoryId(): String {
        return "-1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When isFinishing or isExpiring is already true after super.onCreate, the whole setup is
        // skipped, including the toast and finish below.
        if (!isFinishing && !isExpiring) {
            setContentView(R.layout.wx_fragment_activity_layout)
            val toolbar = findViewById(R.id.toolbar) as Toolbar
            setSupportActionBar(toolbar)

            // An unknown feature name is treated like a missing one
            val feature = try {
                intent?.extras?.getString(EXTRA_FEATURE_TYPE)?.let { Feature.valueOf(it) }
            } catch(e: IllegalArgumentException) {
                null
            }
            val channelId = intent?.extras?.getString(EXTRA_CHANNEL_ID)

            // The block after the elvis operator runs when feature is null, and also when
            // channelId is null because the inner let then yields null; for example, FORECAST with
            // no channel extra ends in the toast. The trailing () invokes that lambda at once.
            feature?.let { f ->
                channelId?.let { chan ->
                    when(f) {
                        Feature.RADAR -> showRadar(chan)
                        Feature.FORECAST -> showForecast(chan)
                    }
                }
            } ?: {
                Toast.makeText(this, R.string.weather_fragment_unable_to_open, Toast.LENGTH_SHORT).show()
                finish()
            }()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    protected override fun getSlotConfigurationForContext(adConfiguration: AdConfiguration): SlotConfiguration? {
        return adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER)
    }

    private fun showRadar(channelId: String) {
        // When there is no radar provider or it returns no fragment, nothing is committed and the
        // title is left unchanged, but the activity stays open on an empty container.
        MobileLocalNews.getWeatherModule().radarProvider?.newRadarFragment(channelId)?.let {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit()
            title = getString(R.string.wx_current_radar)
        }
    }

    private fun showForecast(channelId: String) {
        WeatherForecastFragment.newInstance(Optional.fromNullable(channelId)).let {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit()
            title = getString(R.string.wx_current_conditions)
        }
    }

    companion object {
        private val TAG = WeatherFragmentActivity::class.java.simpleName
        private val EXTRA_FEATURE_TYPE = "$TAG.EXTRA_FEATURE_TYPE"
        private val EXTRA_CHANNEL_ID = "$TAG.EXTRA_CHANNEL_ID"

        /**
         * The feature is stored by its enum name so that Feature.valueOf in onCreate can restore
         * it.
         */
        fun newIntent(context: Context, feature: Feature, channelId: String): Intent {
            val intent = Intent(context, WeatherFragmentActivity::class.java)
            intent.putExtra(EXTRA_FEATURE_TYPE, feature.name)
            intent.putExtra(EXTRA_CHANNEL_ID, channelId)
            return intent
        }
    }
}
