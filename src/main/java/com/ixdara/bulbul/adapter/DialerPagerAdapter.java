/*
 * Supplies the dialer screen's pages to a ViewPager. getItem creates a fragment for each tab
 * index, and getCount reports the tab count given at construction. With four tabs the order is
 * dialer, call logs, messages, contacts. With any other count, index 2 is contacts, so three tabs
 * give dialer, call logs, contacts.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdara.bulbul.fragment.dialer.CallLogsFragment;
import com.ixdara.bulbul.fragment.dialer.ContactsFragment;
import com.ixdara.bulbul.fragment.dialer.DialerFragment;
import com.ixdara.bulbul.fragment.dialer.MessageListFragment;

public class DialerPagerAdapter extends FragmentPagerAdapter {

    private Context ctx;
    private int tabCount;

    public DialerPagerAdapter(Context context, FragmentManager fm, int tabCount) {
        super(fm);
        this.ctx = context;
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return DialerFragment.getInstance(position);
            case 1:
                return CallLogsFragment.getInstance(position);
            case 2:
                // With four tabs the third one holds messages, otherwise contacts
                if (tabCount == 4) {
                    return MessageListFragment.getInstance(position);
                } else {
                    return ContactsFragment.getInstance(position);
                }
            case 3:
                return ContactsFragment.getInstance(position);
            // Indices outside 0..3 return null, so the tab count passed in must not exceed 4.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets an empty title.
        return "";
    }
}
