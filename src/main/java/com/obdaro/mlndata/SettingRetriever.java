/*
 * Declares setting lookups by annotated key, returning the raw text or a value the caller's mapper
 * derives from it, wrapped in Optional.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.utility.AppSettings;
import com.google.common.base.Optional;

import rx.functions.Func1;

/**
 * Read access to one app's settings by key.
 */
public interface SettingRetriever {

    Optional<String> getSettingForKey(@AppSettings.Key String key);

    <T> Optional<T> getSettingForKey(@AppSettings.Key String key, Func1<String, T> mapper);
}
