/*
 * Supplies the publisher's own stream ads. Each get reads the fragment's current category and
 * subcategory and the detected location, asks the ad manager for the CATEGORY native requester,
 * runs it on the executor and waits up to TIMEOUT_SECONDS. It never returns absent: a timeout, an
 * interrupt or a waterfall without an ad all become an IllegalStateException, which a wrapper such
 * as ShutoffAdSupplier turns into absence.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.networks.AdRequester;
import com.obdaro.android.mln.ads.networks.AdTargeting;
import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemViewHolder;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The publisher's own (Adagogo) stream ads: the CATEGORY native waterfall of the ad manager,
 * targeted at the fragment's category and subcategory. The request runs on the executor and fails
 * when it takes longer than three seconds or no network has an ad.
 */
public class MlnAdSupplier implements StreamAdSupplier {
    /**
     * Measured from submission, so time the task spends queued on a busy executor counts against
     * it.
     */
    private static final long TIMEOUT_SECONDS = 3;

    private final Context context;
    /**
     * Read on every get, so the targeting follows the subcategory shown at that moment.
     */
    private final SubcategoryContentBaseFragment fragment;
    private final ListeningExecutorService executor;

    public MlnAdSupplier(Context context, SubcategoryContentBaseFragment fragment, ListeningExecutorService executor) {
        // Only the application context is kept, so the supplier does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
        this.fragment = fragment;
        this.executor = executor;
    }

    @Override
    public Optional<AdInjectable.Injector> get() {
        Category category = fragment.getCategory();
        Subcategory subcategory = fragment.getSubcategory();
        // Null names when the fragment has no category or subcategory; no key-values are added
        // here.
        AdTargeting targeting = new AdTargeting(
                category == null ? null : category.getName(),
                subcategory == null ? null : subcategory.getName(),
                MobileLocalNews.getDetectedLocation(),
                Collections.<String, String>emptyMap());
        // A new requester is built for every call, with this call's targeting.
        final AdRequester<NativeAd> requester = MobileLocalNews.getAdModule().getAdManager()
                .createNativeRequester(ContextId.CATEGORY, targeting);
        NativeAd ad;
        try {
            // get blocks the caller. On timeout the task is not cancelled and goes on running on
            // the executor.
            ad = executor.submit(new Callable<NativeAd>() {
                @Override
                public NativeAd call() {
                    return requester.request(context);
                }
            }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Catches the timeout, the interrupt and the ExecutionException that carries the
            // waterfall's NoSuchElementException alike.
            throw new IllegalStateException("No MLN stream ad", e);
        }
        return Optional.<AdInjectable.Injector>of(new AdagogoAdStreamItem(context, ad));
    }

    /**
     * One MLN ad as a stream row: its picture under a sponsored label; a tap opens its click URL.
     */
    public static class AdagogoAdStreamItem implements AdInjectable.Injector, View.OnClickListener {
        private final NativeAd ad;
        private final StreamItem streamItem;

        AdagogoAdStreamItem(Context context, NativeAd ad) {
            this.ad = ad;
            // The debug text is set only in TOOLED_MODE builds and is null otherwise.
            streamItem = StreamItemContainer.builder()
                    .imageUrl(ad.getImageUri().toString())
                    .borderMessage(context.getString(R.string.title_sponsored_content))
                    .debugText(BuildConfig.TOOLED_MODE ? "A - Id: " + ad.getId() : null)
                    .build();
        }

        /** Per item: the server may give the same ad twice. */
        public long getId() {
            // Two items holding an ad with the same id still get different row ids.
            return System.identityHashCode(this);
        }

        @Override
        public void injectAd(int position, AdInjectable insertable) {
            insertable.injectAdagogoAd(position, this);
        }

        /**
         * The item itself is the click listener, so a tap reaches onClick with this item's ad.
         */
        public void bindHolder(StreamItemViewHolder holder) {
            holder.setStreamItem(streamItem);
            holder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // An ad without a click URI ignores taps; otherwise the view's own context starts the
            // viewer.
            if (ad.getClickUri() != null) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, ad.getClickUri()));
            }
        }
    }
}
