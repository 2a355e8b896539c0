package com.ixdara.bulbul.fragment.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.BaseFragment;

/**
 * The Tasks tab of HomeActivity: Scheduled, Completed and Overdue pages of TaskSubFragment.
 */
public class TaskFragment extends BaseFragment {

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TaskPagerAdapter(getChildFragmentManager(), getActivity()));
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // Only the first page loads when it is created; the others load each time they are shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof TaskSubFragment && fragment.getView() != null)
                    ((TaskSubFragment) fragment).refresh();
            }
        });
    }

    /**
     * The page on screen, or null before it is created.
     */
    public Fragment getCurrentFragment() {
        if (viewPager == null) return null;
        return ((TaskPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(viewPager.getCurrentItem());
    }

    /**
     * Reloads every page that exists, e.g. after the filters changed.
     */
    public void refreshData() {
        if (viewPager == null) return;
        TaskPagerAdapter adapter = (TaskPagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment fragment = adapter.getRegisteredFragment(i);
            if (fragment instanceof TaskSubFragment && fragment.getView() != null)
                ((TaskSubFragment) fragment).refresh();
        }
    }
}
