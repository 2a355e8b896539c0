/*
 * Shows one SMS thread as chat bubbles in a RecyclerView: an inbound message fills the incoming
 * layout and any other direction fills the outgoing one. An optional date header shows above a
 * message when the model flags it. The header text and flag come from the model, so whatever
 * builds the list decides where the headers appear. setData swaps the list without notifying the
 * view.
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
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;

public class PlivoMessageAdapter extends RecyclerView.Adapter<PlivoMessageAdapter.MyViewHolder> {
    private Context ctx;

    private ArrayList<PlivoSmsModel> data;

    public PlivoMessageAdapter(Context ctx, ArrayList<PlivoSmsModel> data) {
        this.ctx = ctx;
        this.data = data;
    }

    public void setData(ArrayList<PlivoSmsModel> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvOutgoing, tvIncoming, tvDate, tvIncomingTime, tvOutgoingTime;
        private LinearLayout llOutgoing, llIncoming;

        public MyViewHolder(View view) {
            super(view);
            tvOutgoing = (TextView) view.findViewById(R.id.tvOutgoing);
            tvIncoming = (TextView) view.findViewById(R.id.tvIncoming);
            llOutgoing = (LinearLayout) view.findViewById(R.id.llOutgoing);
            llIncoming = (LinearLayout) view.findViewById(R.id.llIncoming);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvIncomingTime = (TextView) view.findViewById(R.id.tvIncomingTime);
            tvOutgoingTime = (TextView) view.findViewById(R.id.tvOutgoingTime);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plivo_message, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        PlivoSmsModel model = data.get(position);
        // Only "Inbound" (in any letter case) is treated as incoming; every other direction value
        // renders as outgoing. Both layouts get their visibility set on every bind because
        // recycled holders keep the previous row's state.
        if (model.getDirection().equalsIgnoreCase("Inbound")) {
            holder.llIncoming.setVisibility(View.VISIBLE);
            holder.llOutgoing.setVisibility(View.GONE);
            holder.tvIncoming.setText(model.getMessageBody());
            // Bubble times come from updatedAt, not createdAt.
            holder.tvIncomingTime.setText(getMessageTime(model.getUpdatedAt()));
        } else {
            holder.llIncoming.setVisibility(View.GONE);
            holder.llOutgoing.setVisibility(View.VISIBLE);
            holder.tvOutgoing.setText(model.getMessageBody());
            holder.tvOutgoingTime.setText(getMessageTime(model.getUpdatedAt()));
        }

        // The header must be shown or hidden on every bind for the same recycling reason. Its text
        // is used exactly as the model supplies it.
        if (model.isShowHeader()) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(model.getHeader());
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

    }

    /**
     * Formats the timestamp as a 12-hour clock time with an AM/PM marker, with no date part.
     */
    private String getMessageTime(String time) {
        return DateUtils.getFormattedDateFromTimestamp(time, "hh:mm aa");
    }

}
