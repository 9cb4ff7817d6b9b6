/*
 * A BroadcastReceiver that the caller registers and unregisters through connect and disconnect. It
 * listens for a fixed list of action names and passes each received action string to its Listener.
 */
package com.obdaro.android.mln.audio.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Receives the notification buttons' broadcasts (sent only to this app) while connected.
 */
class AudioNotificationReceiver(private val listener: Listener, private val actions: List<String>) : BroadcastReceiver() {
    /**
     * Guards both directions, so repeated connect or disconnect calls neither register twice nor
     * unregister a receiver that is not registered.
     */
    private var connected = false

    interface Listener {
        fun onAction(name: String)
    }

    fun connect(context: Context) {
        if (connected) return
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 (TIRAMISU), registration takes an export flag, and RECEIVER_NOT_EXPORTED
            // keeps other apps' broadcasts out.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
        connected = true
    }

    fun disconnect(context: Context) {
        if (!connected) return
        context.unregisterReceiver(this)
        connected = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        intent.action?.let { listener.onAction(it) }
    }
}
