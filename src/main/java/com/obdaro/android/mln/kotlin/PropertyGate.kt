package com.obdaro.android.mln.kotlin

import java.lang.ref.WeakReference
import java.util.ArrayList

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

/**
 * Allows post/pre open assignments to properties on an object.
 * Usage:
 *
 *  var mySetting :String?
 *    by gate.wrap(null, this::mySettingInnie)
 *
 *  fun saveSetting(arg :String?) {
 *    if(gate.isOpen){
 *      mySettingInnie = arg
 *    } else {
 *      mySetting = arg
 *    }
 *  }
 *
 *  // Somewhere during the creation lifecycle, when its
 *  //   safe to apply altered values:
 *  gate.open()
 */
class PropertyGate {
    /**
     * Never reset, so once opened the gate stays open.
     */
    private var isOpen :Boolean = false
    /**
     * Held weakly, so delegates that were collected are skipped on open.
     */
    private val contained = ArrayList<WeakReference<FlushableRWProperty<Any,*>>>()

    fun <VALUE> wrap(initial :VALUE, source :KMutableProperty0<VALUE>) :ReadWriteProperty<Any,VALUE> = object :FlushableRWProperty<Any,VALUE> {
        // Holds values written while closed. Null means nothing was written, so a null written
        // before opening reads as initial and is never flushed.
        var shadow :VALUE? = null

        override fun getValue(thisRef: Any, property: KProperty<*>) :VALUE = when {
            // Once open, reads and writes go straight to the source property.
            isOpen -> source.get()
            else -> shadow ?: initial
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: VALUE) {
            when {
                isOpen ->           source.set(value)
                else ->   shadow =  value
            }
        }

        // Copies a held value to the source only when one was written.
        override fun flush() = shadow?.let { source.set(it) } ?: Unit
    }
    .also {
        contained += WeakReference(it)
    }

    /** Open the gate, applying any held setting values */
    fun open() {
        isOpen = true
        contained.forEach { it.get()?.flush() }
        contained.clear()
    }

    private interface FlushableRWProperty<R,T> :ReadWriteProperty<R,T> {
        fun flush()
    }
}
