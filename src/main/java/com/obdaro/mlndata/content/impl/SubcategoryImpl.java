/*
 * Holds a parsed subcategory and serves it as a feed path provider. get copies its paths,
 * getHashCodeForSet keys the set of those paths, and supportsDevice tests one device bit in
 * supportedDevices. Category.linkSubcategories calls setParent on the subcategories it keeps.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.List;

/**
 * A page of a category, parsed from the categories feed: its type id, the devices it is flagged
 * for, whether it is metered, its feed paths, and a link to the category holding it.
 */
public class SubcategoryImpl implements Subcategory, Serializable {

    private String id;
    private String name;
    private String imageUrl;
    /** Numeric type id as text, read by SubcategoryType.getType. */
    private String type;
    private int supportedDevices;
    private boolean metered;
    private List<String> paths;
    private Category parent;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public SubcategoryType getSubcategoryType() {
        return SubcategoryType.getType(type);
    }

    @Override
    public int getSupportedDevices() {
        return supportedDevices;
    }

    @Override
    public boolean supportsDevice(@SupportTag String tag) {
        // Each known tag maps to one bit; an unknown tag maps to 0, so the test is always false
        // for it.
        final int flag;
        if (SUPPORTS_IPHONE_TAG.equals(tag)) {
            flag = SUPPORTS_IPHONE;
        } else if (SUPPORTS_ANDROID_TAG.equals(tag)) {
            flag = SUPPORTS_ANDROID;
        } else if (SUPPORTS_IPAD_TAG.equals(tag)) {
            flag = SUPPORTS_IPAD;
        } else if (SUPPORTS_OTT_TAG.equals(tag)) {
            flag = SUPPORTS_OTT;
        } else {
            flag = 0;
        }
        // True when the subcategory's flags include the tag's bit, whatever other bits are set.
        return (supportedDevices & flag) != 0;
    }

    @Override
    public boolean isMetered() {
        return metered;
    }

    @Override
    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    @Override
    public Iterable<String> get() {
        // A copy, so callers cannot change the stored paths; no paths gives an empty list.
        return paths == null ? ImmutableList.<String>of() : ImmutableList.copyOf(paths);
    }

    /**
     * The hash of the path set, so the order of the paths does not matter.
     */
    @Override
    public String getHashCodeForSet() {
        // A set's hash sums its elements' hashes, so duplicates and order do not change it: paths
        // a, b and b, a, a give the same key.
        return Integer.toHexString(ImmutableSet.copyOf(get()).hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", getSubcategoryType()).add("paths", paths).toString();
    }
}
