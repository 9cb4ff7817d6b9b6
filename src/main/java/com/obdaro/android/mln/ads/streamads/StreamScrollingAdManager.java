/*
 * A scroll listener that tracks the visible rows and asks for an ad when none is on screen.
 * onScrolled and changeVisibility both run checkVisibleAds, which tells the observer once and then
 * holds reported until an ad is seen or the visibility changes. getSuggestedAdPosition and placeAd
 * are the calls that put an ad in, through the adapter's AdInjectable methods.
 */
package com.obdaro.android.mln.ads.streamads;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamAdapter;
import com.google.common.base.Optional;

/**
 * Watches the rows on screen as the stream scrolls or lays out. Whenever the stream is shown, no
 * ad is on screen and there is room for one, the observer is told once, until an ad shows or the
 * stream is shown again. New ads go just below the screen, and never right after another ad.
 */
public class StreamScrollingAdManager extends RecyclerView.OnScrollListener {

    public interface VisibleAdObserver {
        void onNoAdsVisible();
    }

    private final StreamAdapter adapter;
    private final VisibleAdObserver observer;
    /**
     * While false, the range is still tracked but nothing is reported.
     */
    private boolean visible;
    /**
     * A latch that stops repeated reports while the stream stays ad-free on screen.
     */
    private boolean reported;
    /**
     * Stays NO_POSITION until the first onScrolled with a LinearLayoutManager; until then
     * checkVisibleAds does nothing.
     */
    private int firstVisible = RecyclerView.NO_POSITION;
    private int lastVisible = RecyclerView.NO_POSITION;

    public StreamScrollingAdManager(StreamAdapter adapter, VisibleAdObserver observer) {
        this.adapter = adapter;
        this.observer = observer;
    }

    public void changeVisibility(boolean visible) {
        this.visible = visible;
        // Cleared on hide as well as show; when hiding, the check below reports nothing because
        // visible is false.
        reported = false;
        checkVisibleAds();
    }

    /**
     * Also called after a layout that changes the rows on screen (dx and dy 0).
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Under any other layout manager the range is not updated and no check runs.
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            checkVisibleAds();
        }
    }

    private void checkVisibleAds() {
        if (firstVisible == RecyclerView.NO_POSITION) {
            return;
        }
        // Both ends of the range are included.
        for (int i = firstVisible; i <= lastVisible; i++) {
            if (adapter.isAd(i)) {
                // Any ad on screen rearms the latch, so the next ad-free screen is reported again.
                reported = false;
                return;
            }
        }
        // Nothing is reported when there is no room, and the latch stays unset so that a later
        // check can still report.
        if (visible && !reported && getSuggestedAdPosition().isPresent()) {
            reported = true;
            observer.onNoAdsVisible();
        }
    }

    /**
     * The row after the last one on screen, or after the last ad's follower when that is further
     * down; absent before the stream has rows on screen or when that is past the end.
     */
    public Optional<Integer> getSuggestedAdPosition() {
        int count = adapter.getItemCount();
        if (lastVisible == RecyclerView.NO_POSITION || count == 0) {
            return Optional.absent();
        }
        // With 20 rows, 8 as the last on screen and the last ad at 12, the result is max(9, 14) =
        // 14, leaving row 13 between the ads. An ad at 19 gives 21 > 20, which is absent; a result
        // equal to count appends at the end.
        int position = lastVisible + 1;
        // The scan runs from the end and stops at the first ad, so only the last ad matters.
        for (int i = count - 1; i >= 0; i--) {
            if (adapter.isAd(i)) {
                position = Math.max(position, i + 2);
                break;
            }
        }
        return position <= count ? Optional.of(position) : Optional.<Integer>absent();
    }

    public void placeAd(int position, AdInjectable.Injector ad) {
        // The adapter inserts the row; the tracked range changes only on the next onScrolled.
        ad.injectAd(position, adapter);
    }
}
