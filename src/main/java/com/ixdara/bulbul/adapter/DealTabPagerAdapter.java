/*
 * Supplies the deal screen's two tabs: position 0 is an AboutDealFragment and position 1 a
 * DealTabsFragment, each created with its position. Page titles come from string resources or from
 * the ModuleSettings read from CommonData. Attached fragments are tracked by position, as in the
 * stage adapter, so callers can reach a live page through getRegisteredFragment.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.dealTabs.AboutDealFragment;
import com.ixdara.bulbul.fragment.dealTabs.DealTabsFragment;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;

public class DealTabPagerAdapter extends FragmentPagerAdapter {

    private ModuleSettings moduleSettings;
    private Context ctx;
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public DealTabPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        this.ctx = ctx;
        // Settings are read once here, so later changes in CommonData reach titles built from them
        // only when a new adapter is created.
        moduleSettings = CommonData.getModuleSettings();
    }

    @Override
    public Fragment getItem(int position) {
        return (position == 0) ? AboutDealFragment.getInstance(position) : DealTabsFragment.getInstance(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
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
    public int getCount() {
        // The pager always shows exactly two pages, whatever the module settings contain.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles for indexes 2, 6 and 8 use plural labels from the module settings, the other
        // listed indexes use string resources, and any index without a case gets an empty title.
        switch (position) {
            case 0:
                return ctx.getString(R.string.details);
            case 1:
                return ctx.getString(R.string.timeline);
            case 2:
                return moduleSettings.getDealNotes().getPrural();
            case 3:
                return ctx.getString(R.string.emails);
            case 4:
                return ctx.getString(R.string.sms);
            case 5:
                return ctx.getString(R.string.str_calls);
            case 6:
                return moduleSettings.getDealFile().getPrural();
            case 7:
                return ctx.getString(R.string.timeline);
            case 8:
                return moduleSettings.getActivity().getPrural();
            default:
                return "";
        }
    }
}
