/*
 * A Kotlin property delegate that keeps its value only through a WeakReference, so the owner does
 * not keep that value alive.
 */
package com.obdaro.android.mln.kotlin

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property held only weakly: it reads null once the value was collected. Each write replaces the
 * reference.
 */
class WeakRef<T>(initial :T? = null) :ReadWriteProperty<Any?, T?> {
    private var ref = WeakReference(initial)

    /**
     * Returns null both when nothing was set and when the referent was collected; callers can't
     * tell which.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>) :T? = ref.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        ref = WeakReference(value)
    }
}
