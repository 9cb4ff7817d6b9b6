/*
 * Base activity that shows an audio dashboard fragment when a subclass names a frame for it by
 * overriding getAudioFrameId. With a frame id, onCreate opens an AudioService.Connection. Between
 * onResume and onPause, that connection pushes media session tokens into updateSessionToken, which
 * swaps the dashboard in that frame. onDestroy releases the connection, and back presses collapse
 * a visible dashboard first.
 */
package com.obdaro.android.mln.application

import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.media.session.MediaSessionCompat

import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.views.AudioDashboardFragment

import timber.log.Timber

abstract class AudioEnabledActivity : AdExpirableActivity(), AudioDashboardFragment.DashboardHost {
    @IdRes private var audioFrameId : Int? = null
    private var audioConnection: AudioService.Connection? = null
    private var sessionToken: MediaSessionCompat.Token? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here, so audio support is fixed for the activity's lifetime.
        audioFrameId = getAudioFrameId()
        audioConnection =
                if (audioFrameId != null) AudioService.Connection(this) else null
    }

    override fun onResume() {
        super.onResume()
        audioConnection?.setOnToken(this::updateSessionToken)
    }

    override fun onPause() {
        super.onPause()
        audioConnection?.setOnToken(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioConnection?.release(this)
    }

    override fun onBackPressed() {
        audioFrameId?.let {
            supportFragmentManager.findFragmentById(it) as? AudioDashboardFragment
        }?.also {
            // A visible dashboard is hidden instead of leaving the activity. Otherwise, including
            // when the frame holds no dashboard, back behaves normally.
            if(it.isDashVisible) {
                it.toggleVisible()
                return
            }
        }
        super.onBackPressed()
    }


    private fun updateSessionToken(token: MediaSessionCompat.Token?) {
        // The lifecycle methods above never reach this: the token handler is registered only when
        // a connection exists, and a connection requires a frame id.
        @IdRes val audioFrameId = this.audioFrameId ?: throw IllegalStateException("Session Token should not be updating if there is no audioFrameId")

        // An equal token leaves the current dashboard in place. A changed token removes the old
        // dashboard and, if the new token is non-null, adds a fresh one in the same transaction,
        // so a null token only removes.
        if (sessionToken != token) {
            Timber.d("updating session token from $sessionToken to $token")
            sessionToken = token
            val existingDash = supportFragmentManager.findFragmentById(audioFrameId) as? AudioDashboardFragment
            supportFragmentManager.beginTransaction()
                .also {
                    if (existingDash != null) {
                        it.remove(existingDash)
                    }
                    if (token != null) {
                        it.add(audioFrameId, AudioDashboardFragment.newInstance(token))
                    }
                }
                .commit()
        } else {
            Timber.d("")
        }
    }


    /**
     * The default null disables audio: no connection is made and back handling is unchanged.
     */
    @IdRes
    open fun getAudioFrameId() : Int? {
        return null
    }

    override fun onRemoveDashboard(dashboard: AudioDashboardFragment) {
        supportFragmentManager.beginTransaction().remove(dashboard).commit()
    }
}
