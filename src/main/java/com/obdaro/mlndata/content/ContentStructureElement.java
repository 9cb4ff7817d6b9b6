/*
 * Declares the id, name and image URL every content node shares.
 */
package com.obdaro.mlndata.content;

/**
 * A named node of an app's content tree: a category or a subcategory.
 */
public interface ContentStructureElement {

    String getId();

    String getName();

    String getImageUrl();
}
