/*
 * Overrides setOffscreenPageLimit so that a limit of 0 is written straight into ViewPager's
 * private field by reflection, while limits of 1 and up go through the normal setter.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * A ViewPager that honours an off-screen page limit of 0, which SubcategoryPagerAdapter asks for
 * next to web and traffic pages: no page is kept beyond the adjacent ones ViewPager builds for a
 * swipe. ViewPager itself raises any limit below 1 to 1.
 */
public class SubcategoryViewPager extends ViewPager {
    /**
     * Looked up once and shared by all instances, since the field belongs to ViewPager itself.
     */
    private static Field limitField;

    public SubcategoryViewPager(Context context) {
        super(context);
    }

    public SubcategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        if (limit >= 1) {
            super.setOffscreenPageLimit(limit);
            return;
        }
        // The adapter calls this from startUpdate, inside populate and before populate reads the
        // limit, so setting the field is enough for the pages being built now.
        try {
            if (limitField == null) {
                Field field = ViewPager.class.getDeclaredField("mOffscreenPageLimit");
                field.setAccessible(true);
                limitField = field;
            }
            // Written directly, bypassing the setter's raise to 1.
            limitField.setInt(this, 0);
        } catch (ReflectiveOperationException e) {
            Timber.w(e, "Off-screen limit 0 not supported");
            // If the field can't be reached, the normal setter is used, so the pager keeps the
            // default behaviour of at least one page on each side.
            super.setOffscreenPageLimit(limit);
        }
    }
}
