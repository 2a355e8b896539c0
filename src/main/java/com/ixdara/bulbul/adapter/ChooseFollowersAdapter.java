/*
 * Shows users as rows, each with a name and a checkbox icon that reflects the user's chosen flag.
 * With no listener, tapping a row flips that flag on the UserModel itself and redraws the list, so
 * the caller reads selections straight from the models it passed in. With a listener, taps go to
 * it and the adapter changes nothing. showSelectionOption only hides or shows the checkbox; it
 * does not stop taps from toggling.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.users.UserModel;
import com.ixdara.bulbul.utility.FormatterUtils;

import java.util.ArrayList;

public class ChooseFollowersAdapter extends RecyclerView.Adapter<ChooseFollowersAdapter.MyViewHolder> {

    /**
     * Defaults to true, so the two-argument constructor always shows the checkbox.
     */
    private boolean showSelectionOption = true;
    private ArrayList<UserModel> data;
    private FragmentActivity activity;

    private OnUserClickListener listener;

    /**
     * Leaves listener null, which makes row taps toggle the chosen flag in place; the list is kept
     * by reference, so toggles are visible through the caller's list.
     */
    public ChooseFollowersAdapter(FragmentActivity activity, ArrayList<UserModel> data) {
        this.activity = activity;
        this.data = data;
    }

    public ChooseFollowersAdapter(FragmentActivity activity, ArrayList<UserModel> data, OnUserClickListener listener, boolean showSelectionOption) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
        this.showSelectionOption = showSelectionOption;
    }

    /**
     * Copies the entries into a new list, so later changes to the caller's list do not alter the
     * rows, but the UserModel objects are still shared and toggles still reach them.
     */
    public void setData(ArrayList<UserModel> data) {
        this.data = new ArrayList<>();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_choose_follower, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        UserModel model = data.get(position);

        holder.tvName.setText(FormatterUtils.getInstance().getName(model.getName()));
        if(model.isChoosen()) {
            holder.ivChecked.setImageResource(R.drawable.ic_checkbox_checked);
        } else {
            holder.ivChecked.setImageResource(R.drawable.ic_checkbox_unchecked);
        }

        if(showSelectionOption) {
            holder.ivChecked.setVisibility(View.VISIBLE);
        } else {
            holder.ivChecked.setVisibility(View.GONE);
        }

        // The click uses the position captured at bind time, so it relies on rows being rebound
        // whenever the list changes, as the notifyDataSetChanged calls here and in setData do.
        holder.parent.setOnClickListener(view -> {
            if(listener == null) {
                if(data.get(position).isChoosen()) {
                    data.get(position).setChoosen(false);
                } else {
                    data.get(position).setChoosen(true);
                }

                notifyDataSetChanged();
            } else {
                listener.onUserClick(position, data.get(position).getName(), data.get(position));
            }
        });
    }

    public interface OnUserClickListener {
        void onUserClick(int position, String name, UserModel model);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private ImageView ivChecked;
        private RelativeLayout parent;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            ivChecked = itemView.findViewById(R.id.ivChecked);
            parent = itemView.findViewById(R.id.parent);
        }
    }
}
