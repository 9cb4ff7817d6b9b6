/*
 * Front-page screen of the app. It gives the ad base class fixed front-page category values and
 * the front-page banner slot, sets up the toolbar and logo and a push-alerts menu fragment, and
 * fades the home content in on first creation. A HomeScreenPresenter is built on first use from
 * settings, the push module and the ad module. The overflow menu opens settings and, in test
 * builds, debug actions, several of which restart the app through AppLoadingActivity or relaunch
 * this activity and finish it. rootView is shared with the banner behavior so the bottom banner
 * can dodge it when a front-page box native ad exists.
 */
package com.obdaro.android.mln.app.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.fragment.HomeScreenFragment;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.mln.views.BottomBannerBehavior;
import com.obdaro.android.tools.ColorPicker;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import rx.Observable;

import timber.log.Timber;

public class HomeScreenActivity extends AudioEnabledActivity implements HomeScreenFragment.HomeScreenHost, AppSelectionFragment.Host, ColorPicker.OnColorSelected {
    public static final String TAG = HomeScreenActivity.class.getSimpleName();
    /**
     * The same string is used as both fragment tag and back-stack name, so removeSearch can find
     * the fragment and pop its entry.
     */
    private final static String FRAGMENT_TAG_APP_SELECTION = TAG + ".FRAGMENT_TAG_APP_SELECTION";
    private final static String FRAGMENT_TAG_NOTIFICATION_MENU = TAG + ".FRAGMENT_TAG_NOTIFICATION_MENU";

    /**
     * This key is written in onSaveInstanceState; its presence in a restored bundle means the
     * fade-in has already run.
     */
    private final static String SS_HOMESCREEN_LOADED = TAG + ".SS_HOMESCREEN_LOADED";


    private Toolbar toolbar;
    /**
     * Non-null only while a picker was opened and not yet cleared by onPause.
     */
    @Nullable
    private ColorPicker colorPicker;
    private ImageView navIcon;
    private HomeScreenPresenter presenter;
    private View rootView;

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeScreenActivity.class);
    }

    @Override
    @Nullable
    protected SlotConfiguration getSlotConfigurationForContext(@NonNull AdConfiguration adConfiguration) {
        // May return null when the configuration has no front-page banner slot.
        return adConfiguration.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.BANNER);
    }

    @Override
    public String getCategoryId() {
        // The front page uses the fixed id "0" for both category and subcategory.
        return "0";
    }

    @Override
    public String getSubcategoryId() {
        return "0";
    }

    @Override
    @Nullable
    public String getCategoryName() {
        return "Front Page";
    }

    @Override
    @Nullable
    public String getSubcategoryName() {
        return "Front Page";
    }

    @Override
    protected void onPrepareForAdsComplete(AdNetworkFillOption adNetworkFillOption) {
        super.onPrepareForAdsComplete(adNetworkFillOption);
        // The banner watches rootView for dodging only when a front-page box native ad exists;
        // getBehavior returns null when the banner has no BottomBannerBehavior.
        if (MobileLocalNews.getAdModule().getFrontPageBoxNativeAd().isPresent()) {
            BottomBannerBehavior bannerBehavior = BottomBannerBehavior.getBehavior(getBannerAd());
            if (bannerBehavior != null) {
                bannerBehavior.watchForDodgeView(rootView);
            }
        }
    }

    @Override
    protected boolean onAdVisibilityChanged(View adView, boolean visible) {
        // Returns true only when the view carries a BottomBannerBehavior. When visible, the banner
        // checks rootView for dodging; otherwise it is hidden. Without the behavior, false leaves
        // the change unhandled here.
        BottomBannerBehavior bannerBehavior = BottomBannerBehavior.getBehavior(adView);
        if (bannerBehavior != null) {
            if (visible) {
                bannerBehavior.checkForDodgeView(rootView);
            } else {
                bannerBehavior.setBannerVisible(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is built when the app is going away, so rootView, toolbar and navIcon stay null
        // in that case.
        if (!isExpiring() && !isFinishing()) {
            setContentView(R.layout.activity_homescreen);

            rootView = findViewById(R.id.root_view);
            toolbar = findViewById(R.id.toolbar);
            navIcon = findViewById(R.id.nav_icon_view);
            FrameLayout toolbarFrame = findViewById(R.id.toolbar_frame);
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams();
            // Clearing the scroll flags pins the toolbar frame so it does not scroll away with the
            // content.
            layoutParams.setScrollFlags(0);
            toolbarFrame.setLayoutParams(layoutParams);
            navIcon.setVisibility(View.VISIBLE);

            configureSupportActionBar();
            configureNotificationMenu();

            // On a fresh start the content starts invisible, then after a 500 ms delay fades to
            // full alpha over 500 ms, so it is fully shown about 1 s after creation. Recreations
            // with the saved key skip this.
            if (savedInstanceState == null || !savedInstanceState.containsKey(SS_HOMESCREEN_LOADED)) {
                final View homeScreenFragment = findViewById(R.id.homescreen_fragment);
                homeScreenFragment.setAlpha(0);
                homeScreenFragment.animate()
                        .setStartDelay(500)
                        .alpha(1)
                        .setDuration(500)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            }

            UserPopups.launchUserPopups(this);
            // Called after rootView is assigned, since the ad callbacks above read it.
            preparedForAds();
        } else {
            Timber.d("onCreate: Skipping home screen creation because app is going away");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isExpiring()) {
            long fpVisibleIn = AppLoadingActivity.getElapsedMs();
            // A value below zero is not logged.
            if (fpVisibleIn > -1) {
                Timber.d("HomePage visible in %s ms", fpVisibleIn);
            }

            // A front-page view event is recorded on every resume, not only the first.
            MLNSession session = MLNSession.getExistingInstance(this);
            Event fpViewedEvent = session.getEventFactory().createFrontPageViewEvent();
            session.recordEvent(fpViewedEvent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible activity; nulling the
        // field stops onColorSelected from dismissing it a second time.
        if (colorPicker != null) {
            colorPicker.dismiss();
            colorPicker = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SS_HOMESCREEN_LOADED, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Settings item is added in every build and always sits in the overflow menu.
        menu.add(Menu.NONE, R.id.menu_setting_id, Menu.NONE, "Settings")
                .setTitle(getResources().getString(R.string.settings_menu))
                .setIcon(R.drawable.menu_gear)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Debug items exist only in test builds; updateMenuValues then syncs their check marks
        // with the stored state.
        if (BuildConfig.TEST_MODE) {
            new MenuInflater(this).inflate(R.menu.home_activity_debug_menu, menu);
            updateMenuValues(menu);
        }
        // tint color inversion is not offered from the menu
        menu.removeItem(R.id.invert_tint_color);
        return true;
    }

    /**
     * Requires the debug menu to be inflated, since findItem returns null otherwise and setChecked
     * would throw.
     */
    private void updateMenuValues(Menu menu) {
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);

        MenuItem toggleHiddenContentItem = menu.findItem(R.id.toggle_hidden_content);
        toggleHiddenContentItem.setChecked(AdvancedSettingsFragment.shouldShowHiddenContent(sharedPreferences));


        MenuItem invertTintColor = menu.findItem(R.id.invert_tint_color);
        invertTintColor.setChecked(AppColorUtils.isInverted());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_setting_id:
                return onSettingsMenuSelected();

            case R.id.toggle_hidden_content:
                return onToggleHiddenContentSelected(item);

            case R.id.reload_app:
                return onAppReloadSelected();

            case R.id.set_app_id:
                return onSetAppIdSelected();
            case R.id.developer_settings:
                return onLaunchDeveloperSettings();
            // Any open picker is dismissed first so only one dialog exists at a time; the new one
            // starts at the current tint color.
            case R.id.set_tint_color: {
                final int color = AppColorUtils.tintColor();
                if (colorPicker != null) {
                    colorPicker.dismiss();
                }

                colorPicker = new ColorPicker(HomeScreenActivity.this)
                        .setListener(HomeScreenActivity.this)
                        .setColor(color);
                colorPicker.show();
                return true;
            }
            case R.id.invert_tint_color:
                // Keeps the current color and flips only the inversion flag, taken from the item's
                // current check state.
                setTintColor(AppColorUtils.tintColor(), !item.isChecked());
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Restarts the app through the loading screen, passing along this activity's launch intent,
     * and closes the front page.
     */
    private boolean onAppReloadSelected() {
        Intent reloadIntent = AppLoadingActivity.newIntent(this, getIntent());
        startActivity(reloadIntent);
        finish();
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onSettingsMenuSelected() {
        startActivity(SettingsActivity.getLaunchIntent(this, false));
        return true;
    }

    private boolean onToggleHiddenContentSelected(MenuItem item) {
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        // The stored flag is flipped and the app reloaded so content is loaded again under the new
        // setting.
        boolean shouldShowHiddenContent = AdvancedSettingsFragment.shouldShowHiddenContent(sharedPreferences);
        AdvancedSettingsFragment.setShowHiddenContent(sharedPreferences, !shouldShowHiddenContent);
        item.setChecked(!shouldShowHiddenContent);

        Intent reloadIntent = AppLoadingActivity.newIntent(this, getIntent());
        startActivity(reloadIntent);
        finish();
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onSetAppIdSelected() {
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        // Either cached credential may be absent and is then passed as null.
        String testerUsername = TesterLoginActivity.getCachedUser(sharedPreferences).orNull();
        String testerPassword = TesterLoginActivity.getCachedPassword(sharedPreferences).orNull();
        // The selection fragment is laid over root_view and pushed on the support back stack, so
        // Back or removeSearch removes it.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root_view, AppSelectionFragment.newFragment(true, testerUsername, testerPassword), FRAGMENT_TAG_APP_SELECTION)
                .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
                .commit();
        return true;
    }

    private boolean onLaunchDeveloperSettings() {
        Intent intent = SettingsActivity.settingsIntent(this, SettingsActivity.SettingType.TEST_APP);
        startActivity(intent);
        return true;
    }

    @Override
    public AppListLoginInteractor getLoginInteractor() {
        // A new interactor is created on every call.
        return new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
    }

    @Override
    public void removeSearch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION);
        if (fragment != null) {
            // POP_BACK_STACK_INCLUSIVE also pops the named entry itself, removing the selection
            // fragment. Nothing happens if the fragment is not shown.
            fragmentManager.popBackStack(FRAGMENT_TAG_APP_SELECTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onAppSelected(String appId) {
        // The new app id is stored before the restart so the loading screen starts with it.
        MobileLocalNews.getInstance(this).setAppId(appId);
        Intent restartIntent = AppLoadingActivity.newIntent(this, getIntent());
        startActivity(restartIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only the platform fragment manager's stack is tried here; popBackStackImmediate returns
        // false when nothing was popped, and then default Back handling runs.
        android.app.FragmentManager fm = getFragmentManager();
        Preconditions.checkNotNull(fm, "Unable to get fragment manager");
        if (!fm.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public HomeScreenPresenter getPresenter() {
        // Built on the first call and reused afterwards.
        if (presenter == null) {
            SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();

            // A missing HIDE_WEATHER_WIDGET setting reads as false, so the widget is enabled by
            // default.
            boolean weatherWidgetEnabled = !settingRetriever.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN).or(false);
            // FRONT_PAGE_STYLE may be null when the setting is absent.
            String frontPageStyle = settingRetriever.getSettingForKey("FRONT_PAGE_STYLE").orNull();

            PushModule pushModule = MobileLocalNews.getPushModule();
            Observable<PushMessage> pushObservable;
            if (pushModule.doesAppSupportPush()) {
                pushObservable = pushModule.getNotificationObservable();
            } else {
                // Without push support the interactor gets an observable that completes at once
                // and emits no messages.
                pushObservable = Observable.empty();
            }
            boolean useWideLayout = getResources().getBoolean(R.bool.frontpage_article_list_use_wide_layout);
            presenter = new HomeScreenPresenter(
                    MobileLocalNews.getContentRetriever().getCategories(),
                    new PushNotificationInteractor.Impl(pushObservable),
                    MobileLocalNews.getAdModule().getFrontPageBoxNativeAd(),
                    weatherWidgetEnabled,
                    frontPageStyle,
                    useWideLayout);
        }
        return presenter;
    }

    @Override
    public void onColorSelected(@ColorInt int color) {
        // The current inversion is kept. setTintColor restarts the activity, so dismissing the
        // picker here only matters if the field was not already cleared by onPause.
        setTintColor(color, AppColorUtils.isInverted());
        if (colorPicker != null) {
            colorPicker.dismiss();
        }
    }

    private void configureSupportActionBar() {
        setSupportActionBar(toolbar);
        // Throws if no support action bar is present right after setting the toolbar.
        ActionBar actionBar = Preconditions.checkNotNull(getSupportActionBar());
        actionBar.setDisplayShowTitleEnabled(false);
        navIcon.setVisibility(View.VISIBLE);

        AppColorUtils.tintActivity(this, toolbar);

        String altLogoUrl = null;
        // The alternate logo URL is read only in test builds. A null or empty value falls back to
        // the bundled logo; otherwise Picasso loads the URL into navIcon.
        if (BuildConfig.TEST_MODE) {
            altLogoUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("TABLET_LOGO").orNull();
        }

        if (Strings.isNullOrEmpty(altLogoUrl)) {
            navIcon.setImageResource(R.drawable.tablet_logo);
        } else {
            Picasso.with(this)
                    .load(altLogoUrl)
                    .into(navIcon);
        }
    }

    @Override
    @Nullable
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }

    /**
     * Any existing alerts fragment, such as one restored after recreation, is removed and a new
     * one is added only when push is supported. Both steps share one transaction, so at most one
     * fragment exists under the tag. The fragment is added without a container.
     */
    private void configureNotificationMenu() {
        android.app.FragmentManager fm = getFragmentManager();
        android.app.Fragment notificationOptionsFragment = fm.findFragmentByTag(FRAGMENT_TAG_NOTIFICATION_MENU);
        android.app.FragmentTransaction tx = fm.beginTransaction();
        if (notificationOptionsFragment != null) {
            tx.remove(notificationOptionsFragment);
        }
        PushModule pushModule = MobileLocalNews.getPushModule();
        if (pushModule.doesAppSupportPush()) {
            MlnUri pushUri = new MlnJumpUri(SubcategoryType.PUSH);
            tx.add(AlertIconOptionsFragment.newInstance(pushUri), FRAGMENT_TAG_NOTIFICATION_MENU);
        }
        tx.setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }

    /**
     * The tint is stored as the default, then the activity relaunches itself with its own intent
     * and finishes, so its views are rebuilt with the new tint.
     */
    private void setTintColor(@ColorInt int color, boolean isTesterInverted) {
        AppColorUtils.Tint tint = new AppColorUtils.Tint(color, isTesterInverted);
        AppColorUtils.setDefaultTint(tint);
        startActivity(getIntent());
        finish();
    }
}
