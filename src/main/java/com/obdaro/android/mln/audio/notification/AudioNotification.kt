/*
 * Builds the media playback notification and keeps it current. A presenter bound to the media
 * session token calls the View methods, which change one shared NotificationCompat.Builder and
 * MediaStyle in place. updateNotification and setForeground then build a Notification and pass it
 * to the Listener, which posts it. Button taps come back as broadcasts through the receiver into
 * onAction, which drives the presenter. Large icons load in the background, and each bitmap that
 * arrives causes a rebuild.
 */
package com.obdaro.android.mln.audio.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.app.NotificationCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle
import android.util.SparseArray

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.tools.picasso.PicassoCachingTarget
import com.obdaro.mlndata.uri.MlnUri

import timber.log.Timber

class AudioNotification(
    private var context: Context,
    token: MediaSessionCompat.Token,
    @ColorInt private val color: Int,
    private var listener: Listener
) : AudioNotificationPresenter.View, PicassoCachingTarget.Listener, AudioNotificationReceiver.Listener {

    /**
     * The owner implements this to post or remove the built Notification. The foreground flag and
     * stopForeground are passed through unchanged.
     */
    interface Listener {
        fun onForegroundChanged(notification: Notification, foreground: Boolean)

        fun onUpdateNotification(notification: Notification)

        fun onRemoveNotification(stopForeground: Boolean)
    }

    /**
     * Declared before the builder and the style because both read CLOSE's PendingIntent during
     * initialization, and property initializers run in declaration order.
     */
    private val intentCache = IntentCache(context)
    /**
     * Listens for every action name, so all buttons and the close intent reach onAction.
     */
    private val receiver = AudioNotificationReceiver(this, Actions.values().map { it.actionName })
    /**
     * Requests 192 by 192 bitmaps and reports them through onImageUpdate.
     */
    private val largeIcon = PicassoCachingTarget(this, 192, 192)

    /**
     * One builder serves the whole lifetime, so every later build keeps all earlier setter calls.
     */
    private val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, AudioService.CHANNEL_ID).apply {
        setSmallIcon(R.drawable.audio_notification_icon)
        setVisibility(Notification.VISIBILITY_PUBLIC)
        setCategory(Notification.CATEGORY_TRANSPORT)
        setDeleteIntent(intentCache.get(Actions.CLOSE))
        setColor(color)
        setUsesChronometer(false)
        setShowWhen(false)
        setContentIntent(createContentIntent())
        val timestamp = MobileLocalNews.getClock().timestamp()
        val intent = RouterActivity.IntentBuilder(timestamp).resumeApp(true).createIntent(context)
        setContentIntent(PendingIntent.getActivity(context, R.id.pi_media_relaunch, intent, FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE))
    }

    /**
     * Attached to the builder on every build, so later changes to the compact view and the cancel
     * button take effect.
     */
    private val style: MediaStyle = MediaStyle()
        .setMediaSession(token)
        .setShowCancelButton(true)
        .setCancelButtonIntent(intentCache.get(Actions.CLOSE))

    /**
     * Attaching inside apply happens after all fields above exist, so a View call made during
     * attach finds them ready.
     */
    private val presenter = AudioNotificationPresenter(MediaSessionInteractor.Impl(context, token))
        .apply { attach(this@AudioNotification) }

    val isShowing: Boolean get() = presenter.showing

    fun show() {
        presenter.showing = true
    }

    /**
     * showing is set to false before detach, so the presenter gets the change while this view is
     * still attached.
     */
    fun release() {
        presenter.showing = false
        presenter.detach()
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) notificationBuilder.setSubText("Loading...") else notificationBuilder.setSubText(null)
    }

    /**
     * Play or pause sits at index 1 when PREVIOUS comes first and at index 0 otherwise. With
     * previous and next while playing, the buttons are PREVIOUS, PAUSE, NEXT, and the compact view
     * shows index 1.
     */
    override fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean) {
        // Clears the builder's action list directly, so buttons don't pile up across calls.
        notificationBuilder.mActions.clear()
        if (hasPrevious) {
            intentCache.addAction(Actions.PREVIOUS, notificationBuilder)
            style.setShowActionsInCompactView(1)
        } else {
            style.setShowActionsInCompactView(0)
        }
        intentCache.addAction(if (isPlaying) Actions.PAUSE else Actions.PLAY, notificationBuilder)
        if (hasNext) intentCache.addAction(Actions.NEXT, notificationBuilder)
    }

    /**
     * Uses whatever image the target returns right now, and a later load arrives through
     * onImageUpdate. The content intent opens navUri, or resumes the app when navUri is null.
     */
    override fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?) {
        notificationBuilder
            .setLargeIcon(largeIcon.getImage(context, icon))
            .setContentText(description)
            .setContentTitle(title)
            .setContentIntent(createContentIntent(navUri))
    }

    override fun setReceiverEnabled(enable: Boolean) {
        if (enable) receiver.connect(context) else receiver.disconnect(context)
    }

    override fun setPosition(position: Long?) {
        // The chronometer counts up from the moment playback reached the given position
        val startTime = if (position != null) System.currentTimeMillis() - position else 0L
        // With position 30000 and a current time of 1000000 ms, when is 970000. A null position
        // gives 0, which hides both the time and the chronometer.
        notificationBuilder
            .setWhen(startTime)
            .setShowWhen(startTime > 0)
            .setUsesChronometer(startTime > 0)
    }

    override fun setForeground(foreground: Boolean) {
        // In the foreground the notification cannot be swiped away, so the cancel button is shown
        // only then.
        notificationBuilder.setOngoing(foreground)
        style.setShowCancelButton(foreground)

        // Built after the ongoing flag and the cancel button change, so the listener receives
        // both.
        val notification = buildNotification()
        listener.onForegroundChanged(notification, foreground)
    }

    override fun updateNotification() {
        val notification = buildNotification()
        listener.onUpdateNotification(notification)
    }

    override fun clearNotification(stopForeground: Boolean) {
        // Cancels the pending large-icon load before the listener is asked to remove the
        // notification.
        largeIcon.cancel(context)
        listener.onRemoveNotification(stopForeground)
    }

    /**
     * Every bitmap is applied and posted at once; uri is ignored.
     */
    override fun onImageUpdate(uri: String?, bitmap: Bitmap?) {
        notificationBuilder.setLargeIcon(bitmap)
        updateNotification()
    }

    /**
     * Unknown names are only logged. PLAY and PAUSE both toggle playback. CLOSE, which the delete
     * and cancel intents also send, hides by setting showing to false.
     */
    override fun onAction(name: String) {
        when (Actions.fromActionName(name)) {
            null -> Timber.w("Received unexpected action $name")
            Actions.PREVIOUS -> presenter.previous()
            Actions.PLAY, Actions.PAUSE -> presenter.playPause()
            Actions.NEXT -> presenter.next()
            Actions.CLOSE -> presenter.showing = false
        }
    }

    private fun buildNotification(): Notification {
        // checkNotNull turns a null from the builder into an IllegalStateException with this
        // message.
        return checkNotNull(notificationBuilder.setStyle(style)?.build()) {
            "Unable to build notification with an uninitialized notificationBuilder"
        }
    }

    private fun createContentIntent(url: MlnUri? = null): PendingIntent {
        val intentBuilder = RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())
        if (url != null) {
            intentBuilder.setUri(url, "Audio open")
        } else {
            intentBuilder.resumeApp(true)
        }
        val intent = intentBuilder.createIntent(context)
        // Every content intent shares one request code under FLAG_CANCEL_CURRENT, so each new one
        // replaces the previous one.
        return PendingIntent.getActivity(context, R.id.pi_media_relaunch, intent, FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE)
    }

    /**
     * requestCode is also the IntentCache key, so codes must stay distinct. CLOSE's drawable 0 is
     * never used, because setActions never adds CLOSE as a button.
     */
    enum class Actions(val requestCode: Int, @DrawableRes val drawable: Int) {
        PREVIOUS(R.id.pi_media_previous, R.drawable.ic_action_playback_prev),
        PLAY(R.id.pi_media_play, R.drawable.ic_action_playback_play),
        PAUSE(R.id.pi_media_pause, R.drawable.ic_action_playback_pause),
        NEXT(R.id.pi_media_next, R.drawable.ic_action_playback_next),
        CLOSE(R.id.pi_media_delete, 0);

        /**
         * The enum's canonical class name, a dot, then the constant name. fromActionName maps it
         * back.
         */
        val actionName: String = "${Actions::class.java.canonicalName}.$name"

        /**
         * Limited to this app's package and immutable. FLAG_CANCEL_CURRENT replaces any earlier
         * PendingIntent with the same code.
         */
        fun getPending(context: Context): PendingIntent {
            return Intent(actionName).setPackage(context.packageName)
                .let { PendingIntent.getBroadcast(context, requestCode, it, FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE) }
        }

        companion object {
            fun fromActionName(name: String): Actions? {
                // Returns null for any string that isn't one of the action names.
                return values().find { it.actionName == name }
            }
        }
    }

    /**
     * Creates one PendingIntent per action up front, keyed by request code, so the builder, style
     * and buttons share the same objects.
     */
    private class IntentCache(context: Context) {

        private val cache: SparseArray<PendingIntent> = SparseArray<PendingIntent>().also { sparseArray ->
            Actions.values().forEach { sparseArray.put(it.requestCode, it.getPending(context)) }
        }

        fun get(action: Actions): PendingIntent = cache.get(action.requestCode)

        /**
         * The button label is the constant's name, for example PAUSE.
         */
        fun addAction(action: Actions, builder: NotificationCompat.Builder) {
            builder.addAction(action.drawable, action.name, get(action))
        }
    }

}
