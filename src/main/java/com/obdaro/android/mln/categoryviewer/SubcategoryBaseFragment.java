/*
 * Abstract base for the fragments that show one subcategory page. It takes a category id and a
 * subcategory id from its creation arguments, or from saved state after recreation, and tracks
 * whether the page is visible to the user. When the page becomes visible, either through
 * setUserVisibleHint or after the activity is created, it registers itself with the hosting
 * ViewCategoryActivity. If both ids were found, it also stores the current clock time as the
 * subcategory's last-access time in shared preferences. Subclasses report their subcategory type
 * and can reach the application executor.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;

import timber.log.Timber;

public abstract class SubcategoryBaseFragment extends Fragment {
    public static final String TAG = SubcategoryBaseFragment.class.getSimpleName();

    /**
     * Both keys are prefixed with the canonical class name, which keeps them distinct from other
     * keys in the same arguments or state bundle.
     */
    public static final String CAT_ID_KEY
            = SubcategoryBaseFragment.class.getCanonicalName() + ".CAT_ID";
    public static final String SUBCAT_ID_KEY
            = SubcategoryBaseFragment.class.getCanonicalName() + ".SUBCAT_ID";

    private String mCategoryId;
    private String mSubcategoryId;

    /**
     * True only when onCreate found both ids non-null; it gates the last-access write in
     * refreshVisibility.
     */
    private boolean mIsConfigured = false;
    /**
     * Holds the latest visibility hint; it is set by setUserVisibleHint and read again in
     * onResume.
     */
    private boolean mIsVisible = false;

    /**
     * Either id may be null here; the fragment then still builds but stays unconfigured, so no
     * access time is ever recorded for it.
     */
    public static Bundle createArguments(String categoryId, String subcategoryId) {
        Bundle rtn = new Bundle();
        rtn.putString(CAT_ID_KEY, categoryId);
        rtn.putString(SUBCAT_ID_KEY, subcategoryId);
        return rtn;
    }

    @SuppressWarnings("unused")
    protected String getCategoryId() {
        return mCategoryId;
    }

    protected String getSubcategoryId() {
        return mSubcategoryId;
    }

    @SuppressWarnings("unused")
    protected boolean isVisibleToUser() {
        return mIsVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty saved bundle is handled like a first creation, so the arguments are read; they
        // must then exist or checkNotNull throws NullPointerException.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            Bundle args = getArguments();
            Preconditions.checkNotNull(args, "You must create this fragment with arguments");
            mCategoryId = args.getString(CAT_ID_KEY);
            mSubcategoryId = args.getString(SUBCAT_ID_KEY);
        } else {
            mCategoryId = savedInstanceState.getString(CAT_ID_KEY);
            mSubcategoryId = savedInstanceState.getString(SUBCAT_ID_KEY);
        }
        if (null == mCategoryId || null == mSubcategoryId) {
            mIsConfigured = false;
        } else {
            mIsConfigured = true;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A visibility hint that arrives before attachment finds no activity and does nothing, so
        // it is replayed here once the activity exists.
        if (mIsVisible) {
            refreshVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only resyncs the flag from the framework hint; it does not register the fragment or
        // record access.
        mIsVisible = getUserVisibleHint();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both keys are written even when their values are null, so the restored bundle is not
        // empty and onCreate takes the saved-state branch.
        outState.putString(CAT_ID_KEY, mCategoryId);
        outState.putString(SUBCAT_ID_KEY, mSubcategoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding only clears the flag, because refreshVisibility acts only while the page is
        // visible.
        mIsVisible = isVisibleToUser;
        refreshVisibility();
    }

    /**
     * Subclasses may override this hook. The access time is keyed by subcategory id alone, and the
     * category id is only logged. It throws if there is no activity, but refreshVisibility only
     * calls it when an activity is present.
     */
    protected void contentBecomesVisible() {
        Timber.d("contentBecomesVisible " + mCategoryId + " : " + mSubcategoryId + " -> " + mIsVisible);
        Context c = Preconditions.checkNotNull(getActivity(), TAG + "is visible without being connected to an Activity");
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(c);
        long time = MobileLocalNews.getClock().timestamp();
        Persistence.setContentLastAccessed(prefs, getSubcategoryId(), time);
    }

    private void refreshVisibility() {
        // The host must be a ViewCategoryActivity, or this cast throws ClassCastException.
        ViewCategoryActivity act = (ViewCategoryActivity) getActivity();
        if (act != null && mIsVisible) {
            act.setVisibleFragment(this);
            if (mIsConfigured) {
                contentBecomesVisible();
            }
        }
    }

    /**
     * Throws when the fragment is detached, even though the executor itself comes from the
     * application rather than the activity.
     */
    protected ListeningExecutorService getApplicationExecutor() {
        Activity act = getActivity();
        if (act != null) {
            return MobileLocalNews.getExecutorService();
        } else {
            throw new RuntimeException("Cannot access activity because we are not attached");
        }
    }

    protected abstract SubcategoryType getSubcatType();
}
