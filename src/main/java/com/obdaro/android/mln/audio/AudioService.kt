/*
 * The companion's play sends a PLAY intent with the entry, and onStartCommand loads that entry
 * into a SimpleMediaSession when its URL is new, then starts playback and shows the notification.
 * AudioNotification reports back through the Listener methods, which move the service in and out
 * of the foreground, repost the notification, or stop the service. Clients get the session token
 * through Connection and TokenBinder.
 */
package com.obdaro.android.mln.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.notification.AudioNotification
import com.obdaro.android.mln.audio.players.MediaPlayerSimplePlayer
import com.obdaro.android.tools.data.AppColorUtils

/**
 * Plays audio in the background: owns the player, its media session and the media notification.
 * Started with an entry to play it; bound (without creating it) to reach the session's token.
 * Closing the notification ends the service.
 */
class AudioService : Service(), AudioNotification.Listener {
    companion object {
        const val CHANNEL_ID = "audio_playback"
        private const val NOTIFICATION_ID = 0x4155
        private val ACTION_PLAY = "${AudioService::class.java.name}.PLAY"
        private val EXTRA_ENTRY = "${AudioService::class.java.name}.EXTRA_ENTRY"

        /** Starts the service and plays entry, loading it unless it is already the current one. */
        @JvmStatic
        fun play(context: Context, entry: PlayableAudioEntry) {
            context.startService(Intent(context, AudioService::class.java).setAction(ACTION_PLAY).putExtra(EXTRA_ENTRY, entry))
        }
    }

    private lateinit var session: SimpleMediaSession
    private lateinit var notification: AudioNotification
    private var current: PlayableAudioEntry? = null
    private val notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26 (O), and the channel must exist before
        // anything is posted on CHANNEL_ID there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW))
        }
        session = SimpleMediaSession(this, MediaPlayerSimplePlayer(this))
        // The notification is built after the session because it needs the session's token; this
        // service receives its callbacks.
        notification = AudioNotification(this, session.mediaSession.sessionToken, AppColorUtils.tintColor(), this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, a non-PLAY action or a missing or wrongly typed extra all give null, and
        // the command then changes nothing.
        val entry = intent?.takeIf { it.action == ACTION_PLAY }?.getSerializableExtra(EXTRA_ENTRY) as? PlayableAudioEntry
        if (entry != null) {
            // Entries are matched by audioUrl alone, so playing the same URL again keeps the
            // current load and only resumes; current is not replaced in that case.
            if (entry.audioUrl != current?.audioUrl) {
                current = entry
                session.load(listOf(entry))
            }
            if (session.userState != SimpleMediaSession.UserState.PLAYING) session.play()
            notification.show()
        }
        // If the process is killed, the system does not recreate the service to redeliver the
        // command.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = TokenBinder()

    override fun onDestroy() {
        notification.release()
        session.release()
        super.onDestroy()
    }

    override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
        if (foreground) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // stopForeground(false) leaves the foreground but keeps the notification, and the
            // repost under the same id shows its latest content.
            @Suppress("DEPRECATION")
            stopForeground(false)
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    override fun onUpdateNotification(notification: Notification) {
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    override fun onRemoveNotification(stopForeground: Boolean) {
        // stopForeground(true) also removes the foreground notification; cancel covers the case
        // where the service was already out of the foreground.
        @Suppress("DEPRECATION")
        if (stopForeground) stopForeground(true)
        notificationManager.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    private inner class TokenBinder : Binder() {
        val token: MediaSessionCompat.Token get() = session.mediaSession.sessionToken
    }

    /**
     * Binds to the service while it runs (it is not created for this) and hands its session token,
     * or null once it is gone, to the listener; a new listener hears the current token at once.
     */
    class Connection(context: Context) : ServiceConnection {
        /**
         * The last token heard, kept so that a listener set later is called with it at once.
         */
        private var token: MediaSessionCompat.Token? = null
        private var onToken: ((MediaSessionCompat.Token?) -> Unit)? = null

        init {
            // With flags 0 instead of BIND_AUTO_CREATE, onServiceConnected fires only once
            // something starts the service, for example AudioService.play.
            context.bindService(Intent(context, AudioService::class.java), this, 0)
        }

        fun setOnToken(listener: ((MediaSessionCompat.Token?) -> Unit)?) {
            onToken = listener
            listener?.invoke(token)
        }

        fun release(context: Context) {
            // The listener is cleared first so that nothing reaches the caller after release.
            // Unbinding goes through the given context, which should be the one this Connection
            // was built with.
            onToken = null
            token = null
            context.unbindService(this)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder that is not a TokenBinder gives a null token.
            token = (service as? TokenBinder)?.token
            onToken?.invoke(token)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            token = null
            onToken?.invoke(null)
        }
    }
}
