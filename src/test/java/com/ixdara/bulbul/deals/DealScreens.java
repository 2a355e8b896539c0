package com.ixdara.bulbul.deals;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;

import java.lang.reflect.Field;

/**
 * What the deal tests do on the screens beside App's taps: open a deal from the board, long press
 * a text, pick from the menu a field opens, pull a stage's list down.
 */
final class DealScreens {
    static final String OWNER = "owner@acme.example";
    static final String OWNER_PASSWORD = "owner123";

    private DealScreens() {
    }

    /** Signs in as the owner and opens the deal from its row on the board. */
    static DealDetailsActivity openDeal(String name) {
        return openDeal(name, () -> { });
    }

    /** The same, with the stub server's data added to by then. */
    static DealDetailsActivity openDeal(String name, Runnable data) {
        HomeActivity home = App.login(OWNER, OWNER_PASSWORD);
        data.run();
        App.waitFor(() -> App.texts(home).contains(name));
        App.clickText(home, name);
        DealDetailsActivity deal = App.next(home, DealDetailsActivity.class);
        App.waitFor(() -> name.equals(App.text(deal, R.id.metTitle)));
        return deal;
    }

    static void longPressText(View root, String text) {
        View view = App.find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        App.waitFor(() -> true);
    }

    /** Taps the view and picks the entry with that title from the menu it opens, once it is open. */
    static void choose(View view, String title) {
        view.performClick();
        App.waitFor(() -> {
            try {
                App.clickInPopup(title);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    /** The deals list of the stage at that tab of the board. */
    static RecyclerView stageList(Activity home, int stage) {
        return App.page(home, stage).findViewById(R.id.rvDeals);
    }

    /**
     * Pulls the page's list down to refresh it: what the widget calls when its pull animation
     * ends (view animations do not run without drawing here).
     */
    static void pullToRefresh(Activity home, int stage) {
        SwipeRefreshLayout swipe = App.page(home, stage).findViewById(R.id.swipeLayout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
