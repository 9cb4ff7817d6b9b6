/*
 * Declares three feed reads streaming parsed items one by one: settings and categories by URL,
 * articles by path.
 */
package com.obdaro.mlndata.content;

import rx.Observable;

/**
 * Where ContentWarden reads an app's settings, categories and article feeds from.
 */
public interface ContentSource {

    Observable<AppSetting> getSettings(String url);

    Observable<Category> getCategories(String url);

    Observable<Article> getContent(String path);
}
