/*
 * Shows a subcategory's articles as a vertical RecyclerView stream and mixes native ads into it.
 * setupRefreshableView wires up a StreamAdapter, a StreamScrollingAdManager that listens to
 * scrolling, and a freshly built ad supplier chain. updateRefreshableData later converts articles
 * with ArticleStreamItem and hands them to the adapter, so setup must run first. When the manager
 * reports that no ad is visible, requestAd runs the supplier chain on the application executor and
 * posts any returned injector through a Handler back to the manager for placement. For the
 * notifications category the fragment also adds a settings menu entry and its own empty-content
 * message.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.ads.config.AdNetworkConfig;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdInjectable;
import com.obdaro.android.mln.ads.streamads.FacebookAdSupplier;
import com.obdaro.android.mln.ads.streamads.LimitingProxyAdSupplier;
import com.obdaro.android.mln.ads.streamads.MlnAdSupplier;
import com.obdaro.android.mln.ads.streamads.NativoAdSupplier;
import com.obdaro.android.mln.ads.streamads.OrderedMultiAdSupplier;
import com.obdaro.android.mln.ads.streamads.ShutoffAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamScrollingAdManager;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.ui.weather.selector.DividerDecoration;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamAdapter;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class SubcategoryArticleStreamFragment
        extends RefreshableSubcategoryBaseFragment<GridView>
        implements AdapterView.OnItemClickListener, StreamScrollingAdManager.VisibleAdObserver {
    private static final String TAG = SubcategoryArticleStreamFragment.class.getSimpleName();
    /**
     * Bound to the thread that constructs the fragment; ad results are posted here so placement
     * leaves the executor thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Held weakly so the fragment does not keep the RecyclerView alive. Set in
     * setupRefreshableView and read when building the Nativo supplier and on visibility changes.
     */
    private WeakReference<RecyclerView> mView;
    private StreamAdapter mAdapter = null;
    private StreamScrollingAdManager mAdMgr;
    /**
     * Built lazily and reused by every ad request until setupRefreshableView clears it.
     */
    private OrderedMultiAdSupplier mAdGenerator;
    /**
     * Cached in onCreate. The menu entry is added without an item id, so onOptionsItemSelected
     * recognises it only by comparing titles.
     */
    private String notificationMenuString;

    @Override
    public void onNoAdsVisible() {
        // Called by the ad manager registered in setupRefreshableView; each call starts one
        // asynchronous ad request.
        requestAd();
    }

    public SubcategoryArticleStreamFragment() {
        // Required empty public constructor
    }


    /**
     * Return a new SubcategoryArticleStreamFragment with its ids set as arguments.
     *
     * @param categoryId    the category id
     * @param subcategoryId the subcategory id
     * @return a SubcategoryArticleStreamFragment
     */
    public static SubcategoryArticleStreamFragment newInstance(String categoryId, String subcategoryId) {
        SubcategoryArticleStreamFragment fragment = new SubcategoryArticleStreamFragment();
        // The ids travel as arguments so they are still available when the framework recreates the
        // fragment through the empty constructor.
        fragment.setArguments(SubcategoryContentBaseFragment.createArguments(categoryId, subcategoryId));
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationMenuString = getResources().getString(R.string.notification_settings_menu);
        // The options menu, and with it the single notification settings entry, is enabled only
        // for the notifications category; a null category disables it.
        Category cat = getCategory();
        // type 5 is the notifications category
        if (cat != null && cat.getType() == 5) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(notificationMenuString).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only a title match is handled here. Without an attached activity the entry stays
        // unhandled and falls through to the superclass, as does every other item.
        if (notificationMenuString.equals(item.getTitle())) {
            Context context = getActivity();
            if (context != null) {
                final Intent intent = SettingsActivity.getLaunchIntent(context, true);
                context.startActivity(intent);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public String getEmptyContentMessage() {
        String msg;
        Category cat = getCategory();
        // Same category test as onCreate: notifications get their own message, and everything else
        // keeps the base message.
        if (cat != null && cat.getType() == 5) {
            msg = getString(R.string.no_notifications_available_message);
        } else {
            msg = super.getEmptyContentMessage();
        }
        return msg;
    }

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    @LayoutRes
    public int getRefreshableViewLayoutId() {
        return R.layout.categoryviewer_article_stream_r_layout;
    }

    private void createAdSuppliers() {
        // Runs once per setup; later calls reuse the chain until setupRefreshableView nulls it.
        // When a Nativo network is configured, mView must already be set, because its view is
        // passed to the supplier.
        if (mAdGenerator == null) {
            Context context = getActivity();
            SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();

            StreamAdSupplier adagoGen =
                    new MlnAdSupplier(getActivity(), SubcategoryArticleStreamFragment.this, getApplicationExecutor());
            // Both limits default to 0 when the setting is absent.
            int adagogoAdLimit = settingRetriever.getSettingForKey("ARTICLE_STREAM_ADAGOGO_LIMIT", RxDataUtils.STRING_AS_INTEGER).or(0);
            int backfillLimit = settingRetriever.getSettingForKey("ARTICLE_STREAM_BACKFILL_LIMIT", RxDataUtils.STRING_AS_INTEGER).or(0);
            // The first-party supplier is wrapped first with its limit and then with
            // shutoffOnFail, in that order.
            adagoGen = ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(adagoGen, adagogoAdLimit));

            List<AdNetworkConfig> networkOrder = MobileLocalNews.getAdModule().getAdConfiguration()
                    .getSlotConfiguration(ContextId.CATEGORY, SlotId.NATIVE).getNetworkOrder();
            // Picks the first NATIVO entry in the network order configured for the category
            // context's native slot.
            Optional<AdNetworkConfig> nativoNetwork = Iterables.tryFind(networkOrder, new Predicate<AdNetworkConfig>() {
                @Override
                public boolean apply(AdNetworkConfig input) {
                    return input.getType() == NetworkType.NATIVO;
                }
            });

            // Holds at most one backfill supplier. Nativo is used when configured, otherwise
            // Facebook when a placement id setting exists. With neither, the list stays empty and
            // the backfill chain has nothing to draw from.
            LinkedList<StreamAdSupplier> backfillSuppliers = new LinkedList<>();
            if (nativoNetwork.isPresent()) {
                // The section URL is looked up by this fragment's subcategory id.
                String sectionUrl = ((AdNetworkConfig.NativoConfig) nativoNetwork.get()).getSectionUrls().get(getSubcategoryId());
                backfillSuppliers.add(ShutoffAdSupplier.shutoffOnFail(new NativoAdSupplier(getActivity(), mView.get(), sectionUrl)));
            } else {
                Optional<String> optPlacementId = settingRetriever.getSettingForKey("FACEBOOK_PLACEMENT_ID");
                if (optPlacementId.isPresent()) {
                    backfillSuppliers.add(ShutoffAdSupplier.shutoffOnFail(new FacebookAdSupplier(context, optPlacementId.get())));
                }
            }

            // The backfill limit wraps the whole backfill chain, not each supplier inside it.
            StreamAdSupplier backfillFactory =
                    LimitingProxyAdSupplier.limitSupplier(new OrderedMultiAdSupplier(backfillSuppliers), backfillLimit);

            // The first-party supplier is first in the list and backfill second.
            List<StreamAdSupplier> streamFactories = ImmutableList.of(adagoGen, backfillFactory);
            mAdGenerator = new OrderedMultiAdSupplier(streamFactories);

        }
    }

    private void requestAd() {
        // Nothing is requested when the fill option disables article list ads.
        if (getAdNetworkFillOption().enableArticleListAds()) {

            createAdSuppliers();
            AdGeneratorCallable callable = new AdGeneratorCallable(mAdGenerator);
            // The supplier chain runs on the application executor, off the calling thread.
            ListenableFuture<Optional<AdInjectable.Injector>> adFuture = getApplicationExecutor().submit(callable);
            Futures.addCallback(adFuture, new FutureCallback<Optional<AdInjectable.Injector>>() {
                @Override
                public void onSuccess(final Optional<AdInjectable.Injector> result) {
                    // An absent injector means no ad was produced, and nothing is placed.
                    if (result.isPresent()) {
                        // The callback can run on an executor thread, so adapter work is posted to
                        // mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips placement when the view was never set up. If the manager
                                // suggests no position, the fetched ad is dropped.
                                if (mAdapter != null) {
                                    Optional<Integer> adPos = mAdMgr.getSuggestedAdPosition();
                                    if (adPos.isPresent()) {
                                        Timber.d("placing ad @%s", adPos);
                                        mAdMgr.placeAd(adPos.get(), result.get());
                                    }
                                }
                            }
                        });

                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Failures are only logged; no retry is scheduled here.
                    Timber.d("onFailure");
                }
            });
        }
    }

    @Override
    public void setupRefreshableView(RecyclerView view) {
        // Replaced on every setup, so a recreated view drops the old reference.
        mView = new WeakReference<>(view);
        Context context = getActivity();
        view.setLayoutManager(new LinearLayoutManager(context));
        view.setVerticalFadingEdgeEnabled(false);
        mAdapter = new StreamAdapter(getCategoryId(), getSubcategoryId());
        view.setAdapter(mAdapter);
        // The manager gets the adapter to place ads into and this fragment as its observer. Its
        // visibility starts from the current user-visible hint.
        mAdMgr = new StreamScrollingAdManager(mAdapter, this);
        mAdMgr.changeVisibility(isVisibleToUser());
        view.addOnScrollListener(mAdMgr);
        Resources resources = getResources();
        Drawable divider = ResourcesCompat.getDrawable(resources, R.drawable.stream_divider, null);
        // The float dimension is truncated to whole pixels.
        int dividerHeight = (int) resources.getDimension(R.dimen.stream_divider_height);
        view.addItemDecoration(new DividerDecoration(dividerHeight, divider));
        // Clearing the cached chain forces a rebuild, so a Nativo supplier is created with the new
        // view rather than the previous one.
        mAdGenerator = null;
        createAdSuppliers();
    }

    @Override
    public void updateRefreshableData(List<Article> data) {
        // Requires setupRefreshableView to have run, because mAdapter is dereferenced without a
        // null check.
        List<ArticleStreamItem> streamItems = ArticleStreamItem.convertArticles(getActivity(), data, getCategoryId(), getSubcategoryId());
        mAdapter.updateArticles(streamItems);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object target = parent.getItemAtPosition(position);
        // Positions whose item is not a StreamItem are ignored.
        if (target instanceof StreamItem) {
            ((StreamItem) target).onClicked(view, getCategoryId(), getSubcategoryId(), position);
        }
    }

    @Override
    protected SubcategoryType getSubcatType() {
        Subcategory subcat = getSubcategory();
        // Falls back to UNKNOWN when no subcategory is available.
        return subcat != null ? subcat.getSubcategoryType() : SubcategoryType.UNKNOWN;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before setup or after the view has been collected, so visibility is
        // forwarded only while both the manager and the view exist.
        if (mAdMgr != null && mView.get() != null) {
            mAdMgr.changeVisibility(isVisibleToUser);
        }
    }

    //Callable object for submission to Executor
    public static class AdGeneratorCallable implements Callable<Optional<AdInjectable.Injector>> {
        private OrderedMultiAdSupplier adGenerator;

        public AdGeneratorCallable(OrderedMultiAdSupplier generator) {
            // Rejects a null supplier when the task is built, rather than when it runs on the
            // executor.
            Preconditions.checkNotNull(generator);
            this.adGenerator = generator;
        }

        @Override
        public Optional<AdInjectable.Injector> call() throws Exception {
            // Returns whatever the chain yields; an exception here completes the future
            // exceptionally and reaches onFailure.
            return adGenerator.get();
        }
    }
}
