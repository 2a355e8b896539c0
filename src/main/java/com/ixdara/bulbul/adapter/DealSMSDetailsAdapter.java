/*
 * Shows an SMS conversation as chat rows from item_plivo_message. Each row holds both an incoming
 * and an outgoing block and shows only the one that matches the message direction. A date header
 * above the message appears only when the model flags it, with its text taken from the model.
 * Times are formatted through DateUtils with the 12-hour pattern hh:mm aa.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.dealSMS.DealSMS;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;

public class DealSMSDetailsAdapter extends RecyclerView.Adapter<DealSMSDetailsAdapter.ViewHolder> {

    private ArrayList<DealSMS> data;
    private FragmentActivity activity;

    public DealSMSDetailsAdapter(FragmentActivity activity, ArrayList<DealSMS> data) {
        this.activity = activity;
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plivo_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DealSMS model = data.get(position);
        // Only a direction equal to Inbound, ignoring case, goes on the incoming side; any other
        // value is drawn as outgoing. Each branch sets the visibility of both blocks, so a
        // recycled row never shows both.
        if (model.getDirection().equalsIgnoreCase("Inbound")) {
            holder.llIncoming.setVisibility(View.VISIBLE);
            holder.llOutgoing.setVisibility(View.GONE);
            holder.tvIncoming.setText(model.getBody());
            holder.tvIncomingTime.setText(getMessageTime(model.getCreatedAt()));
        } else {
            holder.llIncoming.setVisibility(View.GONE);
            holder.llOutgoing.setVisibility(View.VISIBLE);
            holder.tvOutgoing.setText(model.getBody());
            holder.tvOutgoingTime.setText(getMessageTime(model.getCreatedAt()));
        }
        // GONE is set in the else branch so that a reused row does not keep an earlier message's
        // header.
        if (model.isShowHeader()) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(model.getHeader());
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }
    }

    private String getMessageTime(String date) {
        return DateUtils.getFormattedDateFromTimestamp(date, "hh:mm aa");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the bubble, time, header and block views of one message row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvOutgoing, tvIncoming, tvDate, tvOutgoingTime, tvIncomingTime;
        private LinearLayout llOutgoing, llIncoming;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOutgoing = itemView.findViewById(R.id.tvOutgoing);
            tvIncoming = itemView.findViewById(R.id.tvIncoming);
            llOutgoing = itemView.findViewById(R.id.llOutgoing);
            llIncoming = itemView.findViewById(R.id.llIncoming);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvIncomingTime = itemView.findViewById(R.id.tvIncomingTime);
            tvOutgoingTime = itemView.findViewById(R.id.tvOutgoingTime);
        }
    }
}
