/*
 * Declares the paths behind one article list and a string key identifying that set of paths.
 */
package com.obdaro.mlndata.content;

/**
 * Names the feed paths whose articles make up one list.
 */
public interface FeedPathProvider {

    Iterable<String> get();

    /**
     * Equal for providers naming the same set of paths; ContentWarden caches articles under it.
     */
    String getHashCodeForSet();
}
