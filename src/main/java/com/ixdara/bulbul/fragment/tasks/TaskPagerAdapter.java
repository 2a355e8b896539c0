/*
 * Supplies three task pages to a ViewPager, each a TaskSubFragment, with the titles scheduled,
 * completed and overdue. instantiateItem and destroyItem keep registeredFragments in step with the
 * pages currently attached. getRegisteredFragment can then reach a live page, or returns null for
 * a position that has not been instantiated.
 */
package com.ixdara.bulbul.fragment.tasks;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdara.bulbul.R;

public class TaskPagerAdapter extends FragmentPagerAdapter {
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private Context ctx;

    public TaskPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        this.ctx = ctx;
    }

    @Override
    public Fragment getItem(int position) {
        TaskSubFragment fragment = TaskSubFragment.getInstance(position);
        // Each page gets a fixed tab value: position 0 gets 2, position 1 gets 4 and position 2
        // gets 3.
        switch (position) {
            case 0:
                fragment.setSelectedTab(2);
                break;
            case 1:
                fragment.setSelectedTab(4);
                break;
            case 2:
                fragment.setSelectedTab(3);
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment that the FragmentManager already holds without
        // calling getItem, so the map is filled here rather than in getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return ctx.getString(R.string.scheduled);
            case 1:
                return ctx.getString(R.string.completed);
            case 2:
                return ctx.getString(R.string.overdue);
            default:
                // Any position outside 0 to 2 falls back to the scheduled title.
                return ctx.getString(R.string.scheduled);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
