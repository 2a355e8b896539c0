/*
 * Lists call log entries, each with an initial badge, a name or number, a start time, an optional
 * date header and a direction icon. A tap reports the position, the number on the other side of
 * the call and the row view. Bind fills in a missing direction as "Outbound" on the model itself,
 * so getPhone later picks the "to" number for that log.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.callLogs.CallLog;
import com.ixdara.bulbul.utility.CircularTextView;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.ViewHolder> {
    private ArrayList<CallLog> data;
    private Context ctx;

    /**
     * Receives the row position, the other party's number as chosen by getPhone, and the row's
     * parent layout.
     */
    public interface OnCallListener {
        void onCallLogClick(int position, String phone, View view);
    }

    private OnCallListener listener;

    public CallLogsAdapter(Context ctx, ArrayList<CallLog> data, OnCallListener listener) {
        this.ctx = ctx;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Swaps in the caller's list without copying and without notifying the RecyclerView.
     */
    public void setData(ArrayList<CallLog> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        CallLog log = data.get(position);
        // Writes the default into the model, so it stays set for later binds and taps.
        if (log.getDirection() == null)
            log.setDirection("Outbound");

        holder.tvImage.setText(getImageText(log.getDisplayName()));
        holder.tvPhone.setText(getDisplayText(log));
        holder.tvStartTime.setText(DateUtils.getFormattedDateFromTimestamp(log.getCreatedAt(), "hh:mm a"));
        // The number is looked up again from the list when the tap happens.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCallLogClick(position, getPhone(data.get(position)), holder.parent);
            }
        });

        if (log.isShowHeader()) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(log.getHeader());
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }
        // Resets to the colours captured when the holder was created, because a recycled holder
        // may still carry the missed-call red.
        holder.tvPhone.setTextColor(holder.phoneTextColors);
        // A missed call takes precedence over direction and gets its own icon, rotated 180
        // degrees, and red text. Outbound calls use the call icon unrotated, and any other
        // direction uses it rotated 180 degrees.
        if (log.getIsMissedCall() == 1) {
            holder.ivCallType.setImageResource(R.drawable.ic_missed_call);
            holder.ivCallType.setRotation(180);
            holder.tvPhone.setTextColor(ContextCompat.getColor(ctx, R.color.quantum_googred));
        } else if (log.getDirection().equalsIgnoreCase("Outbound")) {
            holder.ivCallType.setImageResource(R.drawable.ic_call_log);
            holder.ivCallType.setRotation(0);
        } else {
            holder.ivCallType.setImageResource(R.drawable.ic_call_log);
            holder.ivCallType.setRotation(180);
        }

        // The badge colour is set again on every bind.
        holder.tvImage.setSolidColor(Utils.getRandomColor());
    }

    /**
     * Falls back to the phone number when the display name is null or empty.
     */
    private String getDisplayText(CallLog log) {
        if (log.getDisplayName() == null) return getPhone(log);
        else if (log.getDisplayName().isEmpty())
            return getPhone(log);
        else return log.getDisplayName();
    }

    /**
     * Outbound calls use the "to" number and every other direction uses "from". A null direction
     * gives an empty string.
     */
    private String getPhone(CallLog log) {
        if (log.getDirection() == null) return "";
        if (log.getDirection().equalsIgnoreCase("Outbound")) return log.getTo();
        else return log.getFrom();
    }

    /**
     * Null or empty names give "UK". Otherwise the first character is upper-cased, e.g. "alice"
     * gives "A".
     */
    private String getImageText(String name) {
        if (name == null) return "UK";
        if (name.isEmpty()) return "UK";
        else return String.valueOf(name.charAt(0)).toUpperCase();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate, tvPhone, tvStartTime;
        private CircularTextView tvImage;
        private ImageView ivCallType;
        private RelativeLayout parent;
        /**
         * The phone view's original text colours, saved once per holder so each bind can restore
         * them.
         */
        private ColorStateList phoneTextColors;

        public ViewHolder(View itemView) {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tvDate);
            tvImage = itemView.findViewById(R.id.tvImage);
            tvPhone = itemView.findViewById(R.id.tvPhone);
            phoneTextColors = tvPhone.getTextColors();
            tvStartTime = itemView.findViewById(R.id.tvStartTime);
            parent = itemView.findViewById(R.id.parent);
            ivCallType = itemView.findViewById(R.id.ivCallType);
        }
    }
}
