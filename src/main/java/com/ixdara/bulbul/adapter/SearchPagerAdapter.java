/*
 * Supplies the pages of a search screen's view pager: each page is a SearchFragment built from its
 * position, and the number of pages is fixed when the adapter is constructed. Tab titles come from
 * module settings read once from CommonData in the constructor. A count of 1 shows only the
 * contact plural label, while any other count puts deals at page 0 and contacts on every later
 * page.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.home.SearchFragment;
import com.ixdara.bulbul.models.SearchData;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.SearchedDeal;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentPagerAdapter {


    private int count;
    private Context ctx;
    private String searchStr = "";
    private int searchType = 0;
    private ArrayList<SearchedDeal> deals = new ArrayList<>();
    private ArrayList<SearchedContact> contacts = new ArrayList<>();
    private SearchData searchData;


    private ModuleSettings moduleSettings;

    /**
     * The count decides both how many pages exist and which titles getPageTitle returns, so it
     * must match the pages the caller expects.
     */
    public SearchPagerAdapter(Context ctx, FragmentManager fragmentManager, int count) {
        super(fragmentManager);
        this.ctx = ctx;
        this.count = count;
        moduleSettings = CommonData.getModuleSettings();
    }


    public void setDeals(ArrayList<SearchedDeal> deals) {
        this.deals = deals;
    }

    public void setContacts(ArrayList<SearchedContact> contacts) {
        this.contacts = contacts;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    @Override
    public Fragment getItem(int position) {
        return SearchFragment.getInstance(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: a count of 2 gives the deal plural at position 0 and the contact plural at
        // position 1, while a count of 1 gives the contact plural alone.
        if (count == 1) {
            return moduleSettings.getContact().getPrural();
        } else {
            if (position == 0) {
                return moduleSettings.getDeal().getPrural();
            } else {
                return moduleSettings.getContact().getPrural();
            }
        }
    }
}
