/*
 * Shows one category's subcategories as swipeable pager pages with tabs, driven by a navigation
 * presenter that is given a target URI and reports back through the CategoryView callbacks such as
 * configureForCategory. The target URI comes from saved state or from the launching intent;
 * onCreate builds the toolbar, tabs and theater fragment, onStart attaches the presenter and
 * onStop detaches it. Selection changes from configureForCategory, the pager listener and the
 * adapter view all go through setSelectedSubcategory, which records a view event, updates the
 * presenter's URI and picks the toolbar mode. While a show runs in the theater fragment the window
 * goes fullscreen and follows the sensor, and the current subcategory is saved as a URI so
 * recreation returns to the same page.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.fragment.TheaterFragment;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.push.DoAppGcmListenerService;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

/**
 * Acts as the presenter's category view, the host for web view fragments, the listener for theater
 * show changes and an item-selection listener that maps positions to subcategories.
 */
public class ViewCategoryActivity extends AudioEnabledActivity implements ViewCategoryNavPresenter.CategoryView, AdapterView.OnItemSelectedListener, TheaterFragment.Listener,
                                                                          WebViewFragment.Host
{

    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * One key serves both the intent extra and the saved-state entry, so getTargetUri reads either
     * bundle the same way.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    private SubcategoryViewPager mContentViewPager = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;
    /**
     * -1 means no page is selected yet; setSelectedSubcategory ignores a position equal to this
     * value, so resetting it to -1 forces the next selection to be applied.
     */
    private int mExistingPosition = -1;
    private TheaterFragment theaterFragment;
    private Optional<Fragment> mVisibleFragment = Optional.absent();
    private Subcategory mSubcategory;
    private SubcategoryType mCurrentSubcategoryType;
    private Category mCategory;
    private ViewCategoryNavPresenter navPresenter;
    private MlnUri initialUri = null;
    private View contentView;
    private int savedUiProperties;
    private Toolbar toolbar;
    private AppBarLayout appbarLayout;
    private ViewGroup toolbarFrame;
    private TabLayout tabLayout;
    /**
     * Last toolbar mode chosen, reapplied once ads are ready so the ad margin can be computed
     * then.
     */
    private boolean isTabLayoutEnabled = false;

    /**
     * A null URI fails here with a NullPointerException instead of producing an activity that
     * finishes at once because it finds no target.
     */
    public static Intent newIntent(Context context, @NonNull MlnUri uri) {
        Preconditions.checkNotNull(uri, "Unable to create ViewCategoryActivity with a null MlnUri");
        Intent ret = new Intent(context, ViewCategoryActivity.class);
        ret.putExtra(EXTRA_TARGET_URI, uri);
        return ret;
    }

    @Nullable
    @Override
    protected SlotConfiguration getSlotConfigurationForContext(final AdConfiguration adConfiguration) {
        return adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER);
    }

    @Nullable
    private MlnUri getTargetUri(Bundle savedInstanceState) {
        Bundle configInfo;
        if (savedInstanceState != null) {
            Timber.d("Restoring category configuration from saved state");
            configInfo = savedInstanceState;
        } else {
            Timber.d("No saved state found, Initializing configuration from intent extras");
            configInfo = getIntent().getExtras();
        }
        return configInfo == null ? null : (MlnUri) configInfo.getSerializable(EXTRA_TARGET_URI);
    }

    @Override
    public void configureForCategory(Category category,
                                     Subcategory subcategory)
    {
        // Skip reloading the pager if it is already configured.
        if (!Objects.equal(mCategory, category) || !Objects.equal(mSubcategory, subcategory)) {
            mCategory = Preconditions.checkNotNull(category);
            setTitle(mCategory.getName());
            List<Subcategory> subcategories = category.getSubcategories();
            // An empty list throws IllegalStateException, since the pager would have no page to
            // select.
            Preconditions.checkState(!subcategories.isEmpty(),
                                     "Cannot start category viewer on category with no subcategories");
            setupMainPanePager(subcategories);
            // The new pager has nothing selected yet, even at the position selected before.
            mExistingPosition = -1;
            int position = subcategories.indexOf(subcategory);
            setSelectedSubcategory(position, subcategory);
            // Tabs are shown only when there is more than one subcategory; a single page gets no
            // tab strip.
            if (willDisplayMultipleSubcategories(subcategories)) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            doneLoadingPager();
            // mCurrentSubcategoryType was just set by setSelectedSubcategory, so this check sees
            // the newly selected subcategory.
            if (mCurrentSubcategoryType == SubcategoryType.PUSH) {
                DoAppGcmListenerService.clearAllNotifications(this);
            }
        }
    }

    private boolean willDisplayMultipleSubcategories(final List<Subcategory> subcategories) {
        return subcategories.size() > 1;
    }

    /**
     * Builds a fresh adapter on every configuration and binds the tabs to it; the pager view is
     * looked up only once.
     */
    private void setupMainPanePager(List<Subcategory> subcategories) {
        if (mContentViewPager == null) {
            mContentViewPager = findViewById(R.id.pager);
        }

        // Clearing first keeps repeated configurations from stacking listeners, each of which
        // would call setSelectedSubcategory again.
        mContentViewPager.clearOnPageChangeListeners();
        mContentViewPager.addOnPageChangeListener(new SubcategoryPagerChangeListener(this));

        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this,
                                                                 getSupportFragmentManager(),
                                                                 mCategory.getId(),
                                                                 subcategories);
        mContentViewPager.setAdapter(mSubcategoryContentAdapter);
        tabLayout.setupWithViewPager(mContentViewPager);
    }

    /**
     * Ad preparation is requested only when not already done, so reconfiguring for another
     * category does not repeat it.
     */
    void doneLoadingPager() {
        if (!areAdsPrepared()) {
            preparedForAds();
        }
    }

    @Override
    public String getCategoryId() {
        // Throws NullPointerException if called before configureForCategory has set mCategory; the
        // same holds for the other getters below.
        return mCategory.getId();
    }

    @Override
    public String getCategoryName() {
        return mCategory.getName();
    }

    @Override
    public String getSubcategoryId() {
        return mSubcategory.getId();
    }

    @Override
    public String getSubcategoryName() {
        return mSubcategory.getName();
    }

    @Nullable
    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing URI finishes the activity; finish does not return early, so the isFinishing
        // check below is what skips the setup.
        MlnUri targetUri = getTargetUri(savedInstanceState);
        if (targetUri == null) {
            finish();
        }
        if (!isFinishing()) {
            navPresenter = new ViewCategoryNavPresenter();
            // When isExpiring is true the presenter exists but no navigation or layout is set, and
            // onStart does not attach it.
            if (!isExpiring()) {
                initialUri = targetUri;
                navPresenter.setNavigation(targetUri);
                setContentView(R.layout.categoryviewer_layout);
                // The stub is inflated with the app's color inflater before the findViewById calls
                // so that views it brings in can be found.
                ViewStub toolbarStub = findViewById(R.id.toolbar_stub);
                toolbarStub.setLayoutInflater(AppColorUtils.getInflater(this));
                toolbarStub.inflate();
                appbarLayout = findViewById(R.id.appbar);
                toolbar = findViewById(R.id.toolbar);
                toolbarFrame = findViewById(R.id.toolbar_frame);
                tabLayout = findViewById(R.id.navigation_tabs);
                contentView = findViewById(R.id.contentLayout);
                theaterFragment = (TheaterFragment) getSupportFragmentManager().findFragmentById(R.id.theater_fragment);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                AppColorUtils.tintActivity(this, toolbar);
                // Inverted colors fill the app bar with the tint and use white tab text; otherwise
                // only the tab indicator takes the tint.
                if (AppColorUtils.isInverted()) {
                    appbarLayout.setBackgroundColor(AppColorUtils.tintColor());
                    tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.inactive_white_text), ContextCompat.getColor(this, R.color.white));
                } else {
                    tabLayout.setSelectedTabIndicatorColor(AppColorUtils.tintColor());
                }
            }
        }
    }

    @Override
    public DefaultChromeClient getChromeClient() {
        return theaterFragment.getChromeClient();
    }

    @Override
    public void onShowStateChanged(final boolean running) {
        // Fails fast if the theater fragment has no view, because visibility cannot be toggled
        // without one.
        View theaterView = Preconditions.checkNotNull(theaterFragment.getView(), "TheaterFragment needs to have a view or it won't be able to show content");
        if (running) {
            theaterView.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The current flags are captured before fullscreen is set, so the stopped branch can
            // restore exactly what was shown before.
            savedUiProperties = getWindow().getDecorView().getWindowSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            theaterView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(savedUiProperties);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isExpiring()) {
            navPresenter.attachView(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The presenter is null when onCreate finished the activity for lack of a target URI, but
        // onStop still runs.
        if (navPresenter != null) {
            navPresenter.detachView();
        }
    }

    @Override
    protected void onPrepareForAdsComplete(final AdNetworkFillOption adNetworkFillOption) {
        // Reapplies the current mode now that ads are ready, so the non-scrolling mode can reserve
        // the ad view's height.
        setTabLayoutEnabled(isTabLayoutEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY",
                           "FAKE_VALUE");
        super.onSaveInstanceState(outState);

        MlnUri targetUri;
        // Builds the URI from the shown subcategory's parent id and its own id; before any
        // selection the launch URI is kept instead.
        if (mSubcategory != null) {
            targetUri = new MlnNavUri(mSubcategory.getParent().getId(),
                                      mSubcategory.getId());
        } else {
            targetUri = initialUri;
        }
        outState.putSerializable(EXTRA_TARGET_URI,
                                 targetUri);
    }

    /**
     * Applies a page selection: updates the presenter's URI, records a subcategory view event,
     * sets the toolbar mode, moves the pager and refreshes the options menu.
     */
    public void setSelectedSubcategory(int position,
                                       Subcategory subcat)
    {
        // mExistingPosition is updated before setCurrentItem, so if the pager reports the same
        // page back through onPageSelected the second call stops here and no duplicate event is
        // recorded.
        if (position != mExistingPosition) {
            mExistingPosition = position;
            mSubcategory = subcat;
            navPresenter.updateTargetUri(new MlnNavUri(mCategory.getId(),
                                                       subcat.getId()));
            MLNSession session = MLNSession.getExistingInstance(this);
            Event event = session.getEventFactory().createSubcategoryViewEvent(mCategory,
                                                                               subcat);
            session.recordEvent(event);

            // These types get a fixed, expanded toolbar with the content lifted above the ad; all
            // other types let the toolbar scroll away.
            switch (subcat.getSubcategoryType()) {
                case WEATHER:
                case TRAFFIC:
                case RADAR:
                case WEB_VIEW:
                case AUDIO_STREAM:
                case UGC:
                    setTabLayoutEnabled(false);
                    break;
                default:
                    setTabLayoutEnabled(true);
                    break;
            }

            // false jumps straight to the page without a smooth scroll animation.
            mContentViewPager.setCurrentItem(position,
                                             false);
            mCurrentSubcategoryType = subcat.getSubcategoryType();
            // The menu is rebuilt so it can reflect the newly selected subcategory type.
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent,
                               View view,
                               int position,
                               long id)
    {
        // The adapter maps the position back to its subcategory, the same lookup the pager
        // listener uses.
        Subcategory subcat = mSubcategoryContentAdapter.getSubcategory(position);
        setSelectedSubcategory(position,
                               subcat);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /*
    * Switches between a toolbar that scrolls away with the content and a toolbar
    * that stays expanded while the content leaves room for the ad view.
    * */
    private void setTabLayoutEnabled(final boolean enabled) {
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams();
        ViewGroup.MarginLayoutParams pagerLayoutParams = (ViewGroup.MarginLayoutParams) mContentViewPager.getLayoutParams();
        if (enabled) {
            // Toolbar scrolls with the content, no bottom margin needed
            toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            pagerLayoutParams.bottomMargin = 0;
            mContentViewPager.setLayoutParams(pagerLayoutParams);
        } else {
            // Toolbar always stays expanded and the content makes room for the ad
            toolbarLayoutParams.setScrollFlags(0);
            // Expanding first keeps a toolbar that had scrolled out of view from staying hidden
            // once scrolling is turned off.
            appbarLayout.setExpanded(true);
            adjustMarginForAds();
        }
        // The modified params are set back on the frame so the new scroll flags take effect.
        toolbarFrame.setLayoutParams(toolbarLayoutParams);
        // Recorded so onPrepareForAdsComplete can reapply this mode later.
        isTabLayoutEnabled = enabled;
    }

    @Override
    public void onCategoryNotFound(MlnUri categoryUri) {
        finish();
    }

    @Override
    public void onSubcategoryNotFound(MlnUri subcategoryUri) {
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // Back first closes a running show; only when none is running does it leave the activity.
        if (theaterFragment.getShowIsRunning()) {
            theaterFragment.onHideCustomView();
            handled = true;
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Up finishes this activity; every other item returns false and is left unhandled.
        if (android.R.id.home == item.getItemId()) {
            finish();
            ret = true;
        }
        return ret;
    }

    public void setVisibleFragment(Fragment currentFragment) {
        // Passing null clears the visible fragment to absent.
        mVisibleFragment = Optional.fromNullable(currentFragment);
    }

    public Optional<Fragment> getVisibleFragment() {
        return mVisibleFragment;
    }

    /**
     * Gives the pager a bottom margin equal to the ad view's height, for example 50 px of ad
     * height becomes a 50 px margin; with no ad view it does nothing, and onPrepareForAdsComplete
     * reapplies the mode later.
     */
    private void adjustMarginForAds() {
        if (mAdView == null) {
            Timber.v("Ignoring request to adjustMarginForAds before ads are prepared");
        } else {
            if (mAdView.getMeasuredHeight() <= 0) {
                Timber.v("Attempted to adjust content margin for ad view before ad view has a measured height");
                // An unmeasured ad view has height 0, so this waits for the next layout pass and
                // removes the listener first, letting the retry run once.
                mAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        adjustMarginForAds();
                    }
                });
            } else {
                Timber.v("Adjusting content margin for adView");
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mContentViewPager.getLayoutParams();
                params.bottomMargin = mAdView.getMeasuredHeight();
                mContentViewPager.setLayoutParams(params);
            }
        }
    }

    /**
     * Static with a weak reference, so the pager holding this listener keeps no strong reference
     * to the activity.
     */
    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {

        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int arg0,
                                   float arg1,
                                   int arg2)
        {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int position) {
            ViewCategoryActivity activity = wActivity.get();
            // The activity may already have been collected; the page change is then ignored.
            if (activity != null) {
                Subcategory selectedSubcat = activity.mSubcategoryContentAdapter.getSubcategory(position);
                activity.setSelectedSubcategory(position,
                                                selectedSubcat);
            }
        }
    }
}
