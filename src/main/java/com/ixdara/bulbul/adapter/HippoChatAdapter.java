/*
 * Binds chat messages into rows that each hold an incoming bubble, an outgoing bubble and a date
 * header. For each message exactly one bubble is made visible, chosen by the user type. The header
 * shows only when the message itself says so, using text the message already carries.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.HippoChatMessage;

import java.util.ArrayList;

public class HippoChatAdapter extends RecyclerView.Adapter<HippoChatAdapter.MyViewHolder> {
    private Context ctx;
    private ArrayList<HippoChatMessage> data;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvOutgoing, tvIncoming, tvDate;
        private LinearLayout llOutgoing, llIncoming;

        public MyViewHolder(View view) {
            super(view);

            tvOutgoing = (TextView) view.findViewById(R.id.tvOutgoing);
            tvIncoming = (TextView) view.findViewById(R.id.tvIncoming);
            llOutgoing = (LinearLayout) view.findViewById(R.id.llOutgoing);
            llIncoming = (LinearLayout) view.findViewById(R.id.llIncoming);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the caller must notify after changing
     * it.
     */
    public HippoChatAdapter(Context ctx, ArrayList<HippoChatMessage> data) {
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hippo_chat, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        HippoChatMessage item = data.get(position);
        // if user type is 1 then it will be a incoming message
        if (item.getUserType() == 1) {
            // Both layouts get an explicit visibility on every bind because a recycled row may
            // still show the other bubble. A user type of 1 shows incoming; any other value, such
            // as 0 or 2, shows outgoing.
            holder.llIncoming.setVisibility(View.VISIBLE);
            holder.llOutgoing.setVisibility(View.GONE);

            holder.tvIncoming.setText(item.getMessage());
        } else {
            holder.llIncoming.setVisibility(View.GONE);
            holder.llOutgoing.setVisibility(View.VISIBLE);

            holder.tvOutgoing.setText(item.getMessage());
        }

        // Header text is not computed here. Which messages appear under a date depends on which
        // items have showHeader set.
        if (item.isShowHeader()) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(item.getHeader());
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }
    }

}
