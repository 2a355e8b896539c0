/*
 * One RecyclerView adapter serves four kinds of search result, and searchType picks which list is
 * counted, shown and clicked: deals, contacts, users, or deal contacts. Callers set the list that
 * matches the type before the view asks for items. For contacts, the row shows an email or phone
 * suffix, and a tap either builds a ContactModel for the callback or, in phone-select mode, opens
 * a popup listing every number of that contact.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.SearchedDeal;
import com.ixdara.bulbul.models.SearchedUser;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.searchDeal.SearchDealContact;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

    /**
     * Only the list that matches searchType is ever read, so the others may stay null.
     */
    private ArrayList<SearchedDeal> deals;
    private ArrayList<SearchedContact> contacts;
    private ArrayList<SearchDealContact> data;
    private ArrayList<SearchedUser> users;


    private int searchType;
    private OnRowClickListener listener;
    private FragmentActivity activity;
    private boolean showEmailOnContact = false;
    private boolean selectPhone = false;

    public interface OnRowClickListener {
        void onItemClick(int position);

        void onContactClick(int position, ContactModel contactModel);

        void onPhoneSelectListener(int position, String phone);
    }

    public SearchAdapter(FragmentActivity activity, int searchType, OnRowClickListener listener) {
        this.activity = activity;
        this.searchType = searchType;
        this.listener = listener;
    }

    /**
     * showEmailOnContact switches the contact suffix from the first phone number to the email.
     */
    public SearchAdapter(FragmentActivity activity, int searchType, OnRowClickListener listener, boolean showEmailOnContact) {
        this.activity = activity;
        this.searchType = searchType;
        this.listener = listener;
        this.showEmailOnContact = showEmailOnContact;

    }

    /**
     * When true, tapping a contact opens the phone popup instead of reporting the contact.
     */
    public void setSelectPhone(boolean selectPhone) {
        this.selectPhone = selectPhone;
    }

    public void setUsers(ArrayList<SearchedUser> users) {
        this.users = users;
    }

    public void setData(ArrayList<SearchDealContact> data) {
        this.data = data;
    }

    public ArrayList<SearchedDeal> getDeals() {
        return deals;
    }

    public void setDeals(ArrayList<SearchedDeal> deals) {
        this.deals = deals;
    }

    public ArrayList<SearchedContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<SearchedContact> contacts) {
        this.contacts = contacts;
    }

    // searchType: 0 deals, 1 contacts, 2 users, otherwise deal contacts
    @Override
    public int getItemCount() {
        // The list for the active type must already be set; if it is still null, this call fails.
        if (searchType == 0) {
            return deals.size();
        } else if (searchType == 1) {
            return contacts.size();
        } else if (searchType == 2) {
            return users.size();
        } else {
            return data.size();
        }
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        if (searchType == 0) {
            holder.tvName.setText(deals.get(position).getName());
            holder.tvName.setOnClickListener(v -> {
                listener.onItemClick(position);
            });
        } else if (searchType == 1) {

            if (showEmailOnContact) {
                holder.tvName.setText(contacts.get(position).getName() + getEmail(position));

            } else {
                holder.tvName.setText(contacts.get(position).getName() + getPhone(contacts.get(position).getPhoneList()));
            }
            holder.tvName.setOnClickListener(v -> {

                // The guard checks only the first phone entry. If that entry is missing, the tap
                // is ignored even when later entries hold numbers.
                if (selectPhone) {
                    if (getPhone(contacts.get(position).getPhoneList()).isEmpty()) {
                        return;
                    }
                    showPhonePopup(position, holder.tvName, contacts.get(position).getPhoneList());
                } else {
                    // Any exception from building the model or from the callback is printed, and
                    // the tap does nothing more.
                    try {
                        listener.onContactClick(position, getContactModel(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (searchType == 2) {
            holder.tvName.setText(users.get(position).getName());
            holder.tvName.setOnClickListener(v -> {
                listener.onItemClick(position);
            });
        } else {
            // Deal-contact rows read "name - type".
            holder.tvName.setText(data.get(position).getName() + " - " + data.get(position).getType());
            holder.tvName.setOnClickListener(v -> {
                listener.onItemClick(position);
            });
        }

    }

    /**
     * Gives " (email)" with a leading space, or "" when Utils.getEmail returns an empty string, so
     * a contact row reads "Name (email)".
     */
    private String getEmail(int position) {
        String email = Utils.getEmail(contacts.get(position).getEmailList());
        if (!email.isEmpty()) {
            return " (" + email + ")";
        }
        return "";
    }

    private void showPhonePopup(int position, View parent, ArrayList<Phone> phoneList) {

        final PopupMenu popup = new PopupMenu(activity, parent);

        Phone phone = null;
        String phn = "";
        ArrayList<String> allPhones = null;
        // Each entry may hold several comma-separated numbers; list them all
        for (int i = 0; i < phoneList.size(); i++) {
            phone = phoneList.get(i);
            // Null entries and entries with no number are skipped, so they add no menu items.
            if (phone == null || phone.getPhone() == null) {
                continue;
            }


            phn = phone.getPhone();
            // "a,b" yields two menu items. The parts are not trimmed, so any spaces after a comma
            // stay in the item title.
            String[] phones = phn.split(",");
            allPhones = new ArrayList<>();
            for (String s : phones) {
                allPhones.add(s);
            }
            for (String s : allPhones) {
                popup.getMenu().add(s);
            }


        }

        // The clicked item's title is passed on as the phone number, so the exact split text is
        // what the listener receives.
        popup.setOnMenuItemClickListener(item -> {
            listener.onPhoneSelectListener(position, item.getTitle().toString());
            return true;
        });

        popup.show();

    }

    /**
     * Copies the id and name, plus the first email and first phone when their lists are non-empty.
     * Otherwise those fields are left unset on the new ContactModel.
     */
    private ContactModel getContactModel(int position) {

        ContactModel contactModel = new ContactModel();
        SearchedContact contact = contacts.get(position);

        contactModel.setId(contact.getContactId());
        contactModel.setName(contact.getName());
        if (contact.getEmailList().size() > 0) {
            contactModel.setEmail(contact.getEmailList().get(0).getEmail());
        }
        if (contact.getPhoneList().size() > 0) {
            contactModel.setPhone(contact.getPhoneList().get(0).getPhone());
        }

        return contactModel;
    }

    /**
     * Returns "(number)" for the first entry with no leading space, so a contact row reads
     * "Name(number)". A null list, an empty list, a null first entry or a null number all give "",
     * which the phone-select click also uses as its "no phone" test.
     */
    private String getPhone(ArrayList<Phone> phoneList) {
        if (phoneList == null) {
            return "";
        } else if (phoneList.size() == 0) {
            return "";
        }
        if (phoneList.get(0) == null) {
            return "";
        }

        if (phoneList.get(0).getPhone() == null) {
            return "";
        }

        return "(" + phoneList.get(0).getPhone() + ")";
    }
}
