/*
 * Supplies the eight pages of a contact's tab strip, mapping each position to a tab fragment and a
 * title through the TAB_ constants inherited from Constants.ContactTabs. Fragments the pager
 * creates are recorded in instantiateItem and dropped in destroyItem, so getRegisteredFragment
 * returns the live fragment for a page, or null when that page is not currently instantiated.
 * Titles come either from string resources or from the module settings held by CommonData.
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
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.fragment.contactTabs.AboutContactFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactActivityFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactAllFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactCallsFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactDealsFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactEmailFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactNotesFragment;
import com.ixdara.bulbul.fragment.contactTabs.ContactSMSFragment;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;

public class ContactPagerAdapter extends FragmentPagerAdapter implements Constants.ContactTabs {

    private Context ctx;
    /**
     * Holds only fragments between instantiateItem and destroyItem, keyed by page position.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private ModuleSettings moduleSettings;

    public ContactPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        this.ctx = ctx;
        // Read once here; most titles below use this snapshot, while the deals title reads
        // CommonData again on each call.
        moduleSettings = CommonData.getModuleSettings();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position that matches no tab constant falls back to the about page.
        switch (position) {

            case TAB_ABOUT:
                return AboutContactFragment.getInstance(position);

            case TAB_DEALS:
                return ContactDealsFragment.getInstance(position);

            case TAB_ALL:
                return ContactAllFragment.getInstance(position);

            case TAB_ACTIVITY:
                return ContactActivityFragment.getInstance(position);

            case TAB_NOTE:
                return ContactNotesFragment.getInstance(position);

            case TAB_EMAIL:
                return ContactEmailFragment.getInstance(position);

            case TAB_SMS:
                return ContactSMSFragment.getInstance(position);

            case TAB_CALL:
                return ContactCallsFragment.getInstance(position);

            default:
                return AboutContactFragment.getInstance(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment the FragmentManager already holds instead of
        // calling getItem, so recording here catches both new and restored fragments.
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
        // Fixed page count; it must agree with the tab constants handled above, or pages would
        // show the about fallback or tabs would be unreachable.
        return 8;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {

            case TAB_ABOUT:
                return ctx.getString(R.string.details);

            case TAB_DEALS:
                return CommonData.getModuleSettings().getDeal().getPrural();

            case TAB_ALL:
                return ctx.getString(R.string.all);

            case TAB_ACTIVITY:
                return moduleSettings.getActivity().getPrural();

            case TAB_NOTE:
                return moduleSettings.getActivity_notes().getValue();

            case TAB_EMAIL:
                return moduleSettings.getActivityTabEmail().getPrural();

            case TAB_SMS:
                return ctx.getString(R.string.sms);

            case TAB_CALL:
                return moduleSettings.getActivityTabCall().getPrural();

            default:
                return "";
        }
    }
}
