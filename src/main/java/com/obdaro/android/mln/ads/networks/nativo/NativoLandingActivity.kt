/*
 * Hosts the sponsored-content landing screen. newIntent packs the ad data into an intent extra,
 * and onCreate unpacks it and sets up the toolbar. It then picks a fragment by ad type. Click-out
 * ads get ClickOutLandingFragment with the app bar hidden. Native ads get NativoLandingFragment
 * with the app bar shown. Any other type is logged and the activity finishes.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.obdaro.android.mln.R
import net.nativo.sdk.NativoAdData
import timber.log.Timber

class NativoLandingActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun newIntent(context: Context, adData: NativoAdData): Intent {
            return Intent(context, NativoLandingActivity::class.java).apply {
                putExtra(EXTRA_AD_DATA, adData)
            }
        }

        /**
         * The key uses the simple class name. It lives in the intent extras, separate from the
         * fragment's arguments key.
         */
        private val EXTRA_AD_DATA: String = NativoLandingActivity::class.java.simpleName + ".EXTRA_AD_DATA"
    }

    private lateinit var adData: NativoAdData
    private lateinit var appBar: AppBarLayout
    private lateinit var toolbar: Toolbar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before findViewById and setSupportActionBar can find the toolbar
        // and app bar.
        setContentView(R.layout.activity_nativo_landing_page)

        // If the extras are absent or hold something other than NativoAdData, creation fails with
        // an IllegalStateException.
        adData = intent?.extras?.getSerializable(EXTRA_AD_DATA) as? NativoAdData
                ?: throw IllegalStateException("Unable to create Landing Activity without ad data")

        toolbar = findViewById(R.id.toolbar)
        appBar = findViewById(R.id.appbar)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.title_sponsored_content)
        }

        // For example, a CLICKOUT ad hides the bar and shows the article page full screen.
        when (adData.adType) {
            NativoAdData.NtvAdType.CLICKOUT -> launchClickOutLanding()
            NativoAdData.NtvAdType.NATIVE -> launchNativeLanding()
            else -> {
                Timber.i("Found unknown adType ${adData.adType} when attempting to create landing activity")
                // Finishing here leaves root_view empty instead of showing an unusable screen.
                finish()
            }
        }
    }

    /**
     * Every menu item, including the home/up arrow, closes the screen. Returning true marks the
     * event as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()
        return true
    }

    fun launchNativeLanding() {
        supportActionBar?.show()
        appBar.visibility = View.VISIBLE

        // replace swaps out whatever fragment root_view holds, so only one landing fragment is
        // shown at a time.
        supportFragmentManager.beginTransaction()
                .replace(R.id.root_view, NativoLandingFragment.newFragment(adData))
                .commit()
    }

    fun launchClickOutLanding() {
        // Hiding the bar lets the full-size WebView take the whole screen.
        supportActionBar?.hide()
        appBar.visibility = View.GONE

        supportFragmentManager.beginTransaction()
                .replace(R.id.root_view, ClickOutLandingFragment.newInstance(adData))
                .commit()
    }
}
