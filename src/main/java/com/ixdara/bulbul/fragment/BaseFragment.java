package com.ixdara.bulbul.fragment;

import androidx.fragment.app.Fragment;

import com.ixdara.bulbul.activity.BaseActivity;

/**
 * Base of the app's fragments: the theme and account switches they read, with the rules kept in
 * BaseActivity.
 */
public class BaseFragment extends Fragment {

    /**
     * 1 dark, 0 light, 3 when no theme was chosen.
     */
    public int checkSystemthemevalue() {
        return BaseActivity.getSavedTheme(requireContext());
    }

    public boolean teamsEnabled() {
        return BaseActivity.isTeamsEnabled();
    }

    public boolean canVideoCall() {
        return BaseActivity.isVideoCallEnabled();
    }
}
