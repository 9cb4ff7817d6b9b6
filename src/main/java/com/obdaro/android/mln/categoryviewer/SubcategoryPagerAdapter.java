/*
 * Supplies one fragment per subcategory, in list order, to a SubcategoryViewPager, with page
 * titles taken from subcategory names. Fragments come from SubcategoryFragmentFactory and are
 * cached weakly by position, so getItem returns the same instance while it is still reachable.
 * Before each pager update, startUpdate sets the offscreen page limit to 0 when a neighbouring
 * page is a web view or traffic page, and to 1 otherwise.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import java.lang.ref.WeakReference;
import java.util.List;

public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list is kept by reference, and getCount reads its size on each call.
     */
    private List<Subcategory> mSubcategories;
    /**
     * The context is held weakly; once it is cleared, getItem cannot build new fragments and
     * returns null on a cache miss.
     */
    private WeakReference<Context> wContext;
    private String mCatId;

    /**
     * Entries are weak, so the garbage collector may clear them; a cleared entry is rebuilt on the
     * next getItem for that position.
     */
    private SparseArray<WeakReference<Fragment>> existingFragments = new SparseArray<>();

    public SubcategoryPagerAdapter(Context c, FragmentManager fm, String catId, List<Subcategory> subcategories) {
        super(fm);
        this.mSubcategories = subcategories;
        this.mCatId = catId;
        wContext = new WeakReference<>(c);
    }

    @Override
    public int getCount() {
        return mSubcategories.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment rtn = null;
        WeakReference<Fragment> wFragment = existingFragments.get(position);
        if (wFragment != null) {
            rtn = wFragment.get();
        }

        Context c = wContext.get();
        // A fragment is built only on a cache miss with a live context; otherwise the cached
        // fragment or null is returned.
        if (rtn == null && c != null) {

            Subcategory sub = mSubcategories.get(position);
            rtn = SubcategoryFragmentFactory.createSubcategoryView(c, mCatId, sub);
            existingFragments.put(position, new WeakReference<>(rtn));
        }
        return rtn;
    }

    public Subcategory getSubcategory(int position) {
        return mSubcategories.get(position);
    }

    public SubcategoryType getSubcategoryType(int position) {
        Subcategory sub = mSubcategories.get(position);
        return sub.getSubcategoryType();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Subcategory sub = getSubcategory(position);
        return sub.getName();
    }

    @Override
    public void startUpdate(ViewGroup viewPager) {

        // The adapter must be attached to a SubcategoryViewPager, or this cast throws.
        SubcategoryViewPager pager = (SubcategoryViewPager) viewPager;

        int subcat_index = pager.getCurrentItem();
        // The neighbours are clamped to the list ends. For example, on page 0 of 3, next is 1 and
        // prev is 0, so only next is checked. An empty list gives a next of -1, which is skipped.
        int subcat_next_index = Math.min(subcat_index + 1, mSubcategories.size() - 1);
        int subcat_prev_index = Math.max(subcat_index - 1, 0);
        // By default one page is preloaded on each side.
        int preloadValue = 1;

        if (subcat_next_index > subcat_index) {
            SubcategoryType subcat_type = getSubcategoryType(subcat_next_index);
            // Either neighbour alone can force the limit to 0. For example, on page 0 of [ARTICLE,
            // WEB_VIEW, ARTICLE], next is WEB_VIEW, so the limit becomes 0.
            if (subcat_type.equals(SubcategoryType.WEB_VIEW) || subcat_type.equals(SubcategoryType.TRAFFIC)) {
                preloadValue = 0;
            }
        }

        if (subcat_prev_index != subcat_index) {
            SubcategoryType subcat_type = getSubcategoryType(subcat_prev_index);
            if (subcat_type.equals(SubcategoryType.WEB_VIEW) || subcat_type.equals(SubcategoryType.TRAFFIC)) {
                preloadValue = 0;
            }
        }

        // The limit is set again on every update, so it follows whichever page is current.
        pager.setOffscreenPageLimit(preloadValue);
    }
}
