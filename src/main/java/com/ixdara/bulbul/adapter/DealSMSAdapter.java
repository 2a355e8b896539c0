/*
 * Lists a deal's SMS messages as item_history rows, each showing the other party's number, the
 * body, a message icon and a date produced by DateUtils. Taps are passed to the OnCLickListener as
 * row positions. updateData replaces the rows with a copy of a new list and redraws them all,
 * while the constructor keeps the caller's list as given.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.dealSMS.DealSMS;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;

public class DealSMSAdapter extends RecyclerView.Adapter<DealSMSAdapter.MyViewHolder> {

    private ArrayList<DealSMS> data;
    private FragmentActivity activity;
    private int scrolledPosition;
    private OnCLickListener listener;

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    public DealSMSAdapter(FragmentActivity activity, ArrayList<DealSMS> data, OnCLickListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Copying into a fresh list means later edits to the caller's list do not change the adapter's
     * rows unseen; notifyDataSetChanged then rebinds every visible row.
     */
    public void updateData(ArrayList<DealSMS> data) {
        this.data = new ArrayList<>();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        DealSMS model = data.get(position);
        holder.tvName.setText(getTitle(model));
        holder.tvDescription.setText(model.getBody());
        holder.ivDealType.setImageResource(R.drawable.ic_contact_message);
        // The createdAt string and a 12-hour day-month-year pattern are passed to DateUtils for
        // formatting.
        holder.tvDate.setText(DateUtils.getFormattedDateFromTimestamp(model.getCreatedAt(), "dd MMMM yy, hh:mm a"));
        holder.parent.setOnClickListener((View v) -> {
            listener.onRowClick(position);
        });
        // tv1 is hidden on the first row and tv2 on the last, and both on a lone row; both are set
        // every time because holders are recycled.
        if (position == 0) {
            holder.tv1.setVisibility(View.INVISIBLE);
            if (data.size() == 1) {
                holder.tv2.setVisibility(View.INVISIBLE);
            } else {
                holder.tv2.setVisibility(View.VISIBLE);
            }
        } else if (position == (data.size() - 1)) {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.INVISIBLE);
        } else {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.VISIBLE);
        }
        setScrolledPosition(position);
    }

    /**
     * Picks the other party's number: the recipient when the direction is Outbound (ignoring
     * case), the sender for any other value.
     */
    private String getTitle(DealSMS model) {
        if (model.getDirection().equalsIgnoreCase("Outbound")) {
            return model.getToPhoneNumber();
        } else {
            return model.getFromPhoneNumber();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDescription, tvDate;
        private ImageView ivDealType;
        private RelativeLayout parent;
        private TextView tv1, tv2;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivDealType = itemView.findViewById(R.id.ivDealType);
            parent = itemView.findViewById(R.id.parent);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
        }
    }

    /**
     * Row tap callback that receives the bound position.
     */
    public interface OnCLickListener {
        void onRowClick(int pos);
    }
}
