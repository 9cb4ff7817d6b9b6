/*
 * Three Robolectric shadows share static maps keyed by session token. LinkedSession registers each
 * MediaSession when it is built, publishes its metadata, and tells controllers when it is
 * released. LinkedController joins its token's list and starts from the stored metadata.
 * LinkedControls finds the session through its controller's token and calls the session's dispatch
 * methods. Entries leave sessions and controllers only on release, and sessionMetadata keeps its
 * entry even then.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for Android's media session service, which Robolectric's host lacks (its MediaController
 * is a fake that never hears a session). Linked as on a device: a controller reads and hears its
 * in-process session's metadata and end, and its transport controls reach the session's callback.
 * Use with @Config(shadows = [LinkedSession::class, LinkedController::class, LinkedControls::class]).
 */
private val sessions = mutableMapOf<MediaSession.Token, MediaSession>()
/**
 * Kept per token, possibly null, so a controller created after setMetadata still starts with the
 * current value.
 */
private val sessionMetadata = mutableMapOf<MediaSession.Token, MediaMetadata?>()
/**
 * Every controller built on a token, so metadata changes and the session's end reach each of them.
 */
private val controllers = mutableMapOf<MediaSession.Token, MutableList<ShadowMediaController>>()

@Implements(MediaSession::class)
class LinkedSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    override fun __constructor__(context: Context, tag: String) {
        super.__constructor__(context, tag)
        // Registers the session under its token so LinkedControls can find it.
        sessions[session.sessionToken] = session
    }

    @Implementation
    protected fun setMetadata(data: MediaMetadata?) {
        sessionMetadata[session.sessionToken] = data
        // Stored first, then sent to each controller already on this token.
        controllers[session.sessionToken]?.forEach { it.executeOnMetadataChanged(data) }
    }

    @Implementation
    protected fun release() {
        sessions.remove(session.sessionToken)
        // Controllers hear that the session was destroyed and are dropped; later transport calls
        // on this token then find no session and do nothing.
        controllers.remove(session.sessionToken)?.forEach { it.executeOnSessionDestroyed() }
    }
}

@Implements(MediaController::class)
class LinkedController : ShadowMediaController() {
    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        // getOrPut creates the list for a token's first controller.
        controllers.getOrPut(token) { mutableListOf() } += this
        // Starts from the session's current metadata, which is null if none was set or the token
        // is unknown.
        setMetadata(sessionMetadata[token])
    }
}

@Implements(MediaController.TransportControls::class)
class LinkedControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    @Implementation protected fun play() = dispatch("dispatchPlay")
    @Implementation protected fun pause() = dispatch("dispatchPause")
    @Implementation protected fun stop() = dispatch("dispatchStop")
    @Implementation protected fun skipToNext() = dispatch("dispatchNext")
    @Implementation protected fun skipToPrevious() = dispatch("dispatchPrevious")
    /**
     * The position is passed as a primitive long so reflection finds the dispatch method that
     * takes long.
     */
    @Implementation protected fun seekTo(position: Long) = dispatch("dispatchSeekTo", ClassParameter.from(Long::class.javaPrimitiveType, position))

    private fun dispatch(method: String, vararg args: ClassParameter<*>) {
        // this$0 is the MediaController enclosing the inner TransportControls instance, and it
        // supplies the session token.
        val token = ReflectionHelpers.getField<MediaController>(controls, "this\$0").sessionToken
        // A released or unknown session makes every transport call do nothing.
        val session = sessions[token] ?: return
        // The session's dispatch methods take the caller's identity first, built here from this
        // process's pid and uid.
        val caller = RemoteUserInfo("com.obdaro.android.mln", Process.myPid(), Process.myUid())
        ReflectionHelpers.callInstanceMethod<Any>(MediaSession::class.java, session, method,
                ClassParameter.from(RemoteUserInfo::class.java, caller), *args)
    }
}
