/*
 * Supplies Facebook native ads to the stream. get blocks the calling thread on the request
 * Observable and wraps a loaded ad as a stream row item. That item later binds to a
 * FacebookItemViewHolder, which hands the ad its views.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.utils.FacebookNativeOnSubscribe;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer;
import com.facebook.ads.NativeAd;
import com.google.common.base.Optional;

/**
 * Facebook Audience Network backfill: one native ad of the placement per call, loaded blocking.
 * A load error is thrown.
 */
public class FacebookAdSupplier implements StreamAdSupplier {
    /**
     * Kept as given and used both for the request and to look up the sponsored label.
     */
    private final Context context;
    private final String placementId;

    public FacebookAdSupplier(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public Optional<AdInjectable.Injector> get() {
        // firstOrDefault blocks until the first ad or completion. An empty completion gives null,
        // and so absent; an error is thrown from this call instead.
        NativeAd nativeAd = FacebookNativeOnSubscribe.requestNativeAd(context, placementId)
                .toBlocking()
                .firstOrDefault(null);
        return nativeAd == null
                ? Optional.<AdInjectable.Injector>absent()
                : Optional.<AdInjectable.Injector>of(new FacebookStreamItem(context, nativeAd));
    }

    /**
     * One loaded Facebook ad as a stream row.
     */
    public static class FacebookStreamItem implements AdInjectable.Injector {
        private final NativeAd nativeAd;
        private final StreamItem streamItem;

        FacebookStreamItem(Context context, NativeAd nativeAd) {
            this.nativeAd = nativeAd;
            // The row text is read once, here, from the loaded ad.
            streamItem = StreamItemContainer.builder()
                    .title(nativeAd.getAdTitle())
                    .description(nativeAd.getAdBody())
                    .callToAction(nativeAd.getAdCallToAction())
                    .borderMessage(context.getString(R.string.title_sponsored_content))
                    .build();
        }

        /**
         * The identity hash of the wrapped ad, fixed for the item's life; it is an int widened to
         * long, so distinct ads can share it.
         */
        public long getId() {
            return System.identityHashCode(nativeAd);
        }

        public StreamItem getStreamItem() {
            return streamItem;
        }

        public NativeAd getNativeAd() {
            return nativeAd;
        }

        @Override
        public void injectAd(int position, AdInjectable insertable) {
            // Routes this item to the Facebook-specific insert.
            insertable.injectFacebookAd(position, this);
        }

        /**
         * The holder does the binding, so view registration stays in one place.
         */
        public void bindHolder(FacebookItemViewHolder holder) {
            holder.setItem(this);
        }
    }
}
