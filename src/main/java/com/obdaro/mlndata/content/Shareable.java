/*
 * Declares the link and title used when sharing an item.
 */
package com.obdaro.mlndata.content;

/**
 * Something the user can share as a link with a title.
 */
public interface Shareable {

    String getShareLink();

    String getShareTitle();
}
