package com.ixdara.bulbul.deals;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.DealStageAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the deal tests do on the screens: find and tap a text, long press it, pull a list down,
 * let the app's short delays pass.
 */
final class DealScreens {
    static final String OWNER = "owner@acme.example";
    static final String OWNER_PASSWORD = "owner123";

    private DealScreens() {
    }

    /** Lets the main looper's clock run on, for the app's posted delays. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown view with exactly this text, under root. */
    static View find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text where a person would: on it, or the row holding it. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    static void longPressText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The next screen the app starts (or hands to another app), once it does. */
    static Intent started() {
        Intent[] started = new Intent[1];
        App.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps OK on the dialog that is open. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The deals list of the stage at that tab of the board. */
    static RecyclerView stageList(FragmentActivity home, int stage) {
        ViewPager pager = home.findViewById(R.id.viewpager);
        return ((DealStageAdapter) pager.getAdapter()).getRegisteredFragment(stage).requireView().findViewById(R.id.rvDeals);
    }

    /**
     * Pulls the page's list down to refresh it: what the widget calls when its pull animation
     * ends (view animations do not run without drawing here).
     */
    static void pullToRefresh(ViewPager pager, int page) {
        SwipeRefreshLayout swipe = ((DealStageAdapter) pager.getAdapter()).getRegisteredFragment(page).requireView().findViewById(R.id.swipeLayout);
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
