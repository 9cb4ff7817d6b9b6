/*
 * Registers itself as a data observer on one adapter at a time, and calls container.onEmpty with
 * true when there is no adapter or the adapter has no items.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.views.EmptiableListContainer;

/**
 * Tells the container whether the watched adapter has rows, whenever they change.
 */
public class EmptyRecyclerViewWatcher extends RecyclerView.AdapterDataObserver {
    private final EmptiableListContainer container;
    private RecyclerView.Adapter<?> adapter;

    public EmptyRecyclerViewWatcher(EmptiableListContainer container) {
        this.container = container;
    }

    /**
     * Moves the registration from the old adapter to the new one, then reports at once, so the
     * container matches the new adapter, null included, without waiting for a change.
     */
    public void setAdapter(RecyclerView.Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(this);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this);
        }
        onChanged();
    }

    @Override
    public void onChanged() {
        container.onEmpty(adapter == null || adapter.getItemCount() == 0);
    }

    /**
     * Range inserts and removes change the count, so they check it again; other range events keep
     * the count and use the no-op defaults.
     */
    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }
}
