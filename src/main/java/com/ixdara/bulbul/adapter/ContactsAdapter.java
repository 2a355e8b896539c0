/*
 * Binds contacts to rows of a fast-scroll list, showing each formatted name, an avatar circle with
 * the name's first letter, and a letter header only on rows whose model has isShowHeader set. The
 * same upper-cased first letter is the section name for the fast-scroll bubble. Row taps pass the
 * position and the name TextView to OnContactsListener.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.utility.CircularTextView;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private ArrayList<ContactModel> data;
    private FragmentActivity activity;
    private OnContactsListener listener;

    private boolean selectPhone = false;


    public ContactsAdapter(FragmentActivity activity, ArrayList<ContactModel> data, OnContactsListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    public void setSelectPhone(boolean selectPhone) {
        this.selectPhone = selectPhone;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        viewType,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ContactModel model = data.get(position);

        // Both lines read the name unguarded: getName must be non-null, and charAt(0) also needs
        // at least one character, so "alice" gives header "A" while an empty name throws.
        holder.tvName.setText(FormatterUtils.getInstance().getName(model.getName().trim()));
        holder.tvHeader.setText(String.valueOf(model.getName().charAt(0)).toUpperCase());

        int top, bottom;
        // The header is shown purely from the model's flag; this adapter does not compare letters
        // with neighbouring rows, so whoever fills the list decides where each letter group
        // starts.
        if (model.isShowHeader()) {
            top = (int) activity.getResources().getDimension(R.dimen._10dp);
            bottom = (int) activity.getResources().getDimension(R.dimen._20dp);
            holder.rlHeader.setVisibility(View.VISIBLE);
        } else {
            top = (int) activity.getResources().getDimension(R.dimen._20dp);
            bottom = (int) activity.getResources().getDimension(R.dimen._20dp);
            holder.rlHeader.setVisibility(View.GONE);
        }

        int left = (int) activity.getResources().getDimension(R.dimen._20dp);



        holder.parent.setOnClickListener( view  -> {
            listener.onContactClick(position, holder.tvName);

        });

        // Stores a fresh random colour on the model at every bind, so the saved colour can change
        // each time the row is rebound; the avatar itself is drawn in the fixed contacts_back
        // colour.
        data.get(position).setColor(Utils.getRandomColorNumber());

        String name = "";
        if(model.getName() != null && !model.getName().isEmpty()) {
            name = String.valueOf(model.getName().charAt(0)).toUpperCase();
        }

        holder.tvImage.setText(name);
        holder.tvImage.setSolidColor(Utils.getColor(ContextCompat.getColor(activity, R.color.contacts_back)));
    }

    private void setContactComponentViews(ViewHolder holder, int pos) {
        int padding = (int) activity.getResources().getDimension(R.dimen._10dp);
        if (data.size() == 1) {
            holder.llContact.setBackgroundResource(R.drawable.contact_back);
        } else if (data.get(pos).isShowHeader()) {
            if (isLast(pos)) {
                holder.llContact.setBackgroundResource(R.drawable.contact_back);
                holder.llContact.setPadding(padding, padding, padding, padding);
            } else if (data.get(pos + 1).isShowHeader()) {
                holder.llContact.setBackgroundResource(R.drawable.contact_back);
                holder.llContact.setPadding(padding, padding, padding, padding);
            } else {
                holder.llContact.setBackgroundResource(R.drawable.contact_back_top);
            }
        } else if (isLast(pos)) {
            holder.llContact.setBackgroundResource(R.drawable.contact_back_bottom);
        } else if (data.get(pos + 1).isShowHeader()) {
            holder.llContact.setBackgroundResource(R.drawable.contact_back_bottom);
        } else {
            holder.llContact.setBackgroundResource(R.drawable.contact_back_middle);
        }
    }

    private boolean isLast(int position) {
        return position == data.size() - 1;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Called by the fast-scroll view for the bubble text; "bob" gives "B", and like the header it
     * needs a non-empty name.
     */
    @Override
    public String getSectionName(int position) {
        return getNameForItem(position);
    }

    private String getNameForItem(int position) {
        return String.valueOf(
                data.get(position).getName().charAt(0)).toUpperCase();
    }

    /**
     * Every row uses one layout, and returning its id lets onCreateViewHolder inflate the view
     * type directly.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.item_contact;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvHeader, tvName;
        private LinearLayout parent, llContact, rlHeader;
        private CircularTextView tvImage;

        ViewHolder(View itemView) {
            super(itemView);

            tvHeader = itemView.findViewById(R.id.tvHeader);
            tvName = itemView.findViewById(R.id.tvName);
            parent = itemView.findViewById(R.id.parent);
            llContact = itemView.findViewById(R.id.llContact);
            tvImage = itemView.findViewById(R.id.tvImage);
            rlHeader = itemView.findViewById(R.id.rlHeader);
        }
    }

    public interface OnContactsListener {
        void onContactClick(int position, TextView tvName);
    }
}
