/*
 * Pages a pipeline's stages, one DealStageFragment per stage, using each stage's title as the tab
 * title. Fragments the pager actually attaches are recorded by position in registeredFragments.
 * getRegisteredFragment returns that live page, or null for a position not currently attached.
 */
package com.ixdara.bulbul.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdara.bulbul.fragment.home.DealStageFragment;
import com.ixdara.bulbul.models.deal.Pipeline;

public class DealStageAdapter extends FragmentPagerAdapter {

    private Pipeline pipeline;
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public DealStageAdapter(FragmentManager fragmentManager, Pipeline pipeline) {
        super(fragmentManager);
        this.pipeline = pipeline;
    }

    @Override
    public Fragment getItem(int pos) {
        // Each new page gets its index and the same shared pipeline object.
        Fragment fragment = DealStageFragment.getInstance(pos);
        ((DealStageFragment) fragment).setPipeline(pipeline);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem may return a fragment restored by the FragmentManager instead of
        // calling getItem, so the registry stores whatever it returns.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the page is torn down, so lookups stop returning a fragment
        // that is being destroyed.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return pipeline.getStages().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pipeline.getStages().get(position).getTitle();
    }
}
