/*
 * Supplies a two-page pager: page 0 is a JourneyFragment and page 1 a TemplateFragment, each built
 * through its getInstance with its position. Tab titles come from string resources.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.fragment.journey.JourneyFragment;
import com.ixdara.bulbul.fragment.journey.TemplateFragment;

public class JourneyPagerAdapter extends FragmentPagerAdapter {
    private Context ctx;

    public JourneyPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        this.ctx = ctx;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return JourneyFragment.getInstance(position);
            case 1:
                return TemplateFragment.getInstance(position);
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return this.ctx.getString(R.string.journey);
            case 1:
                return this.ctx.getString(R.string.template);
            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        // Fixed at 2, which keeps the pager to positions 0 and 1, so the null and empty default
        // cases are not reached through it.
        return 2;
    }
}
