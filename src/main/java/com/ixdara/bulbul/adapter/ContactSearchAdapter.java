/*
 * Lists search results as contact names, each with a link that opens a popup of that contact's
 * phone numbers. Choosing a number reports the row position and the chosen text to the
 * OnRowClickListener. When an EditText is given, the soft keyboard is hidden before the popup
 * opens.
 */
package com.ixdara.bulbul.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.Phone;
import com.ixdara.bulbul.models.SearchedContact;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchAdapter.MyViewHolder> {

    /**
     * Null until setData is called, and getItemCount reads it directly, so data must be set before
     * the list is shown.
     */
    private ArrayList<SearchedContact> data;

    private Activity activity;
    private OnRowClickListener listener;
    private EditText editText;

    public ContactSearchAdapter(Activity activity, OnRowClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public ContactSearchAdapter(Activity activity, OnRowClickListener listener, EditText editText) {
        this.activity = activity;
        this.listener = listener;
        this.editText = editText;
    }

    /**
     * Keeps the caller's list as it is and does not notify the adapter; the caller must call a
     * notify method afterwards for the rows to refresh.
     */
    public void setData(ArrayList<SearchedContact> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_contact_recording, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.tvName.setText(data.get(position).getName());
        holder.tvLink.setOnClickListener(view -> {
            // Used only as an emptiness check. The popup opens only when the first phone entry has
            // a non-null number, and it then lists every entry that has a number.
            if(!getPhone(data.get(position).getPhoneList()).isEmpty()) {
                showPhonePopup(position, holder.tvLink, data.get(position).getPhoneList());
            }
        });
    }

    private void showPhonePopup(int position, View view, ArrayList<Phone> phoneList) {

        if(editText != null) {
            Utils.hideSoftKeyboard(activity, editText);
        }

        PopupMenu popup = new PopupMenu(activity, view);

        // Each phone entry may hold several comma-separated numbers
        for(Phone phone : phoneList) {
            // Entries without a number are skipped rather than adding an empty item.
            if (phone.getPhone() == null) {
                continue;
            }
            // No trimming is done, so "123,456" gives items "123" and "456", but "123, 456" gives
            // "123" and " 456", and that space reaches the listener.
            String[] arrOfStr = phone.getPhone().split(",");
            for (String str : arrOfStr) {
                popup.getMenu().add(str);
            }
        }

        popup.setOnMenuItemClickListener(item -> {
            // The menu item title is the number text itself, so it is passed on unchanged.
            listener.onPhoneSelectListener(position, item.getTitle().toString());
            return true;
        });

        popup.show();
    }

    public interface OnRowClickListener {
        void onItemClick(int position);
        void onContactClick(int position, ContactModel model);
        void onPhoneSelectListener(int position, String phoneNo);
    }

    /**
     * Returns the first entry's number in parentheses, e.g. "(555)" for "555", or an empty string
     * when the list is null, empty or its first entry has no number.
     */
    private String getPhone(ArrayList<Phone> phoneList) {
        if (phoneList == null) {
            return "";
        } else if (phoneList.size() == 0) {
            return "";
        } else if (phoneList.get(0).getPhone() == null) {
            return "";
        } else {
            return "(" + phoneList.get(0).getPhone() + ")";
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvLink;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvLink = itemView.findViewById(R.id.tvLink);
        }
    }
}
