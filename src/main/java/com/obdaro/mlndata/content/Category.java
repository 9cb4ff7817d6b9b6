/*
 * Holds a parsed category and owns its subcategory list. linkSubcategories filters that list once
 * after parsing and points each kept subcategory back at this category. getSubcategories hands out
 * a read-only view of the result.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.impl.SubcategoryImpl;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A top-level section of an app, parsed from the categories feed. Instances are kept for the life
 * of the ContentWarden that loaded them, so identity equality is enough.
 */
public class Category implements ContentStructureElement, Serializable {

    private String id;
    private String name;
    private String imageUrl;
    private int type;
    private List<SubcategoryImpl> subcategories;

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

    /**
     * The category type id from the feed; 5 is the notifications category.
     */
    public int getType() {
        return type;
    }

    public List<Subcategory> getSubcategories() {
        // Empty when the feed gave none; otherwise a view of the list linkSubcategories last
        // stored.
        return subcategories == null ? Collections.<Subcategory>emptyList() : Collections.<Subcategory>unmodifiableList(subcategories);
    }

    /**
     * Unless showHidden, drops the subcategories not flagged for Android; links the rest to this
     * category. The source that parsed the category calls this once.
     */
    public Category linkSubcategories(boolean showHidden) {
        // A fresh list replaces the old one, so a null list becomes empty and dropped
        // subcategories get no parent link from this call.
        final List<SubcategoryImpl> kept = new ArrayList<>();
        if (subcategories != null) {
            for (SubcategoryImpl subcategory : subcategories) {
                if (showHidden || subcategory.supportsDevice(Subcategory.SUPPORTS_ANDROID_TAG)) {
                    subcategory.setParent(this);
                    kept.add(subcategory);
                }
            }
        }
        subcategories = kept;
        // Returning this lets a stream map each parsed category through the call.
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type).toString();
    }
}
