/*
 * Base for contact-detail tabs. It provides an empty-state helper plus no-op hooks the host calls
 * after an activity is completed or cancelled, or when data should reload; subclasses override the
 * hooks they need.
 */
package com.ixdara.bulbul.fragment.contactTabs;

import android.view.View;
import android.widget.TextView;

import com.ixdara.bulbul.fragment.BaseFragment;

public class BaseContactFragment extends BaseFragment {

    /**
     * Hides tvError when isData is true; otherwise it shows message in tvError. Any exception,
     * such as from a null view, is printed and swallowed.
     */
    protected void handleNoData(boolean isData, TextView tvError, String message) {
        try {
            if (isData) {
                tvError.setVisibility(View.GONE);
            } else {
                tvError.setText(message);
                tvError.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityMarkCompleted(int position) {

    }

    public void onActivityCancelled() {

    }

    public void refresh() {

    }
}
