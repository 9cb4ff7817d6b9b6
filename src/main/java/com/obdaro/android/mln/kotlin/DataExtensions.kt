/*
 * Reads settings from a SettingRetriever as nullable strings, optionally mapped to another type,
 * and holds private helpers that parse strings as JSON with Gson or as enum names.
 */
package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.SettingRetriever
import com.obdaro.mlndata.content.utility.AppSettings
import com.obdaro.mlndata.utils.RxDataUtils
import com.google.gson.Gson

private inline fun <reified R: Any> String.parseJson(gson : Gson = RxDataUtils.gson())
    = gson.fromJson(this, R::class.java)
/**
 * Any Throwable from Gson becomes null, while parseJson lets it propagate.
 */
private inline fun <reified R: Any> String.tryParseJson(gson : Gson = RxDataUtils.gson())
    = try { gson.fromJson(this, R::class.java) } catch (e:Throwable) { null }

fun SettingRetriever.getSetting(@AppSettings.Key key :String) :String? = getSettingForKey(key).orNull()
/**
 * The mapper runs only when a value exists. For example, String::toInt turns "5" into 5, and a
 * missing key gives null without calling it.
 */
fun <R> SettingRetriever.getSetting(@AppSettings.Key key :String, mapper :(String)->R) :R? {
    val raw = getSetting(key)
    return when {
        raw != null -> mapper(raw)
        else -> null
    }
}
/**
 * Matching is exact and case-sensitive, and an unknown name gives null.
 */
private inline fun <reified E :Enum<E>> String.toEnumValue() :E? = try {
    enumValueOf<E>(this)
} catch (e :IllegalArgumentException) {
    null
}
