/*
 * Base fragment that shows a subcategory's articles in a RecyclerView, inside a swipe-to-refresh
 * layout and an empty-list container that can show a status message. onCreateView builds that
 * hierarchy, lets the subclass attach its adapter, and shows the refresh spinner straight away. A
 * swipe asks the superclass for a subcategory update. Its content callbacks then pass the articles
 * to the subclass, hide the spinner, and set the empty or error message.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.EmptyRecyclerViewWatcher;
import com.obdaro.android.mln.views.BottomBannerBehavior;
import com.obdaro.android.mln.views.EmptiableListContainer;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Strings;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This is a super class for all Views, fragments, etc. that display a list of
 * articles. This also provides common low-level functionality such as Handling
 * if a list is empty, updating the list when new content is available,
 * connecting to the proper adapter, etc.
 */
abstract public class RefreshableSubcategoryBaseFragment<T extends
        AbsListView> extends SubcategoryContentBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;
    private EmptiableListContainer mEmptyListContainer;
    private RecyclerView mBaseRefreshableView;
    private static final DateTimeFormatter updateTimeFormatter = DateTimeFormat
            .forPattern("yyyy-MM-dd hh:mm:ssaa zzz");
    private EmptyRecyclerViewWatcher mEmptyWatcher;

    abstract public void updateRefreshableData(List<Article> articles);

    abstract public void setupRefreshableView(RecyclerView refreshableView);

    protected RecyclerView getRefreshableView() {
        return mBaseRefreshableView;
    }

    @LayoutRes
    abstract public int getRefreshableViewLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.swipe_refresh_layout, container, false);
        mRefreshLayout = root.findViewById(R.id.refreshLayout);

        mEmptyListContainer = root.findViewById(R.id.emptyListContainer);
        mEmptyWatcher = new EmptyRecyclerViewWatcher(mEmptyListContainer);
        // The list is inflated with the refresh layout only for layout parameters. It is not
        // attached there but handed to the empty-list container instead.
        mBaseRefreshableView = (RecyclerView) inflater.inflate(
                getRefreshableViewLayoutId(), mRefreshLayout, false);
        mBaseRefreshableView.setTag(BottomBannerBehavior.SCROLLING_TAG); //Lets the floating ad view find the scrolling view
        mEmptyListContainer.setContentView(mBaseRefreshableView);
        // Starts in the empty state until the watcher sees items in the adapter.
        mEmptyListContainer.onEmpty(true);
        mRefreshLayout.setOnRefreshListener(this);

        mRefreshLayout.setColorSchemeColors(AppColorUtils.tintColor());

        // The subclass is expected to attach an adapter here, because the next line passes the
        // adapter that is set at this point to the empty watcher.
        setupRefreshableView(mBaseRefreshableView);
        mEmptyWatcher.setAdapter(mBaseRefreshableView.getAdapter());

        // The spinner shows from creation and stays on until an update completes or fails.
        startRefresh();
        return root;
    }

    @Override
    public void onRefresh() {
        // Swiping already shows the spinner, so this only asks the superclass to reload the
        // subcategory.
        requestSubcategoryUpdate();
    }

    private void startRefresh() {
        mRefreshLayout.setRefreshing(true);
    }

    private void completeRefresh() {
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onContentUpdated() {
        List<Article> articles = getContentArticles();
        updateRefreshableData(articles);
        // The message is set only when the list is empty and the message is not null or blank. A
        // subclass can return null from getEmptyContentMessage to suppress it.
        if (articles.isEmpty()) {
            String emptyMessage = getEmptyContentMessage();
            if (!Strings.isNullOrEmpty(emptyMessage)) {
                setStatusMessageTo(emptyMessage);
            }
        }
    }

    @Override
    public void onContentUpdateComplete() {
        // The superclass handles completion first; only then is the spinner hidden.
        super.onContentUpdateComplete();
        completeRefresh();
    }

    @Override
    public void onContentUpdateError() {
        // On error the spinner stops and a connection message is set. The current list is left as
        // it is.
        completeRefresh();
        String msg = getString(R.string.connection_error_message);
        setStatusMessageTo(msg);
    }

    protected void setStatusMessageTo(String message) {
        // The empty-list container shows this message.
        mEmptyListContainer.setMessage(message);
    }

    public String getEmptyContentMessage() {
        return getString(R.string.no_content_available_message);
    }

}
