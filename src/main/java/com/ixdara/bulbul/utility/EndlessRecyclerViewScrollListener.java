/*
 * Starts paged loading for an AbsListView as the user nears the end of the list. onScroll keeps
 * the item count from the last load, a page counter and a pending-load flag. When no load is
 * pending and fewer than visibleThreshold items lie below the visible ones, it calls the
 * subclass's onLoadMore with the next page. The boolean that onLoadMore returns becomes the
 * pending flag.
 */
package com.ixdara.bulbul.utility;

import android.widget.AbsListView;

public abstract class EndlessRecyclerViewScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first callback that sees items only records the count and advances the
     * page instead of requesting one.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    public EndlessRecyclerViewScrollListener() {
    }

    public EndlessRecyclerViewScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessRecyclerViewScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrinking count, as when the adapter is cleared, resets the page to the starting
        // index.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // Example: first 10, visible 8, threshold 5 gives 23, which is at least a total of 20, so
        // a load fires.
        if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            // If onLoadMore returns false, loading stays false and the next scroll callback asks
            // again.
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
