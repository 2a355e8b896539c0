/*
 * Binds a list of deals to item_deal cards for a RecyclerView. onCreateViewHolder inflates the
 * layout, MyViewHolder caches its views, and onBindViewHolder fills in the name, cost,
 * next-activity date and hot-deal marker for each position. The list is held by reference, so the
 * caller must notify the adapter after changing it. Taps and long presses go to the DealListener
 * with the row position, and scrollIndex keeps the last bound position for the caller to read.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.utility.CircularTextView;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Deal> deals;
    private String email;
    private DealListener dealListener;
    /**
     * Overwritten on every bind with the position being bound, so it holds the last position
     * passed to onBindViewHolder.
     */
    private int scrollIndex;

    public DealsAdapter(Context context, ArrayList<Deal> deals, DealListener dealListener) {
        this.context = context;
        this.deals = deals;
        this.dealListener = dealListener;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the most recently bound position, or 0 before any row has been bound.
     */
    public int getScrollIndex() {
        return scrollIndex;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_deal, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        scrollIndex = position;
        Deal deal = deals.get(position);
        // The compact and new-deal layouts both carry the name and cost, and both are filled each
        // time, because which layout shows depends on the activity date below.
        holder.tvDealName.setText(FormatterUtils.getInstance().getName(deal.getName().trim()));
        holder.tvDealNameNew.setText(FormatterUtils.getInstance().getName(deal.getName().trim()));

        String str = Utils.getSingleEmail(deal.getEmail());
        holder.tvEmail.setText(str);
        if (str.isEmpty()) {
            holder.llEmail.setVisibility(View.GONE);
        } else {
            holder.llEmail.setVisibility(View.GONE);
        }

        // The avatar letter comes from the upper-cased name, and both colors are requested with
        // the row position, so rebinding a position passes the same inputs each time.
        holder.tvImage.setText(Utils.getChar1(deal.getName().toUpperCase()));
        holder.tvImage.setSolidColor(Utils.getRandomColor(context, position));
        holder.cvOuter.setCardBackgroundColor(Utils.getRandomColorInt(context, position));
        String cost;
        // Estimated worth arrives as text; a null or non-numeric value makes parseFloat throw, and
        // the cost then falls back to "0".
        try {
            cost = Utils.getFormattedDecimals(Float.parseFloat(deal.getEstimatedWorth()));
        } catch (Exception e) {
            e.printStackTrace();
            cost = "0";
        }
        // Currency id 0 takes the default symbol from Utils.getCurrency(); any other id goes to
        // the lookup overload. The same string goes to both cost views.
        if (deal.getCurrencyId() == 0) {
            holder.tvCost.setText(Utils.getCurrency() + cost);
            holder.tvCostNew.setText(Utils.getCurrency() + cost);
        } else {
            holder.tvCost.setText(Utils.getCurrency(deal.getCurrencyId()) + cost);
            holder.tvCostNew.setText(Utils.getCurrency(deal.getCurrencyId()) + cost);
        }
        // The next_activity resource holds a "1$" placeholder, which is replaced by the activity
        // label from the module settings.
        String strNextActivity = context.getString(R.string.next_activity).replace("1$", CommonData.getModuleSettings().getActivity().getValue());


        // A positive activity date shows the info row with the date formatted as "dd MMM yy hh:mm
        // a". Otherwise the new-deal row shows and the info row becomes INVISIBLE rather than
        // GONE, so it keeps its space. Its texts are also cleared, so a recycled holder doesn't
        // show another deal's date.
        if (deal.getActivityDate() > 0) {
            holder.llNew.setVisibility(View.GONE);
            holder.llInfo.setVisibility(View.VISIBLE);
            holder.tvDisplay.setText(strNextActivity + ":");
            holder.tvDisplayValue.setText(DateUtils.getDateFromMillis(deal.getActivityDate(), "dd MMM yy hh:mm a"));
        } else {
            holder.llNew.setVisibility(View.VISIBLE);
            holder.llInfo.setVisibility(View.INVISIBLE);
            holder.tvDisplay.setText("");
            holder.tvDisplayValue.setText("");
        }

        // The right-hand drawable is set in both branches, including clearing it, because holders
        // are reused and a non-hot deal would otherwise keep the hot icon from an earlier bind.
        if (deal.getDealScore() == Constants.DealScore.DEAL_HOT) {
            holder.tvDealName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hot, 0);
            holder.tvDealNameNew.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hot, 0);
        } else {
            holder.tvDealName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.tvDealNameNew.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }



        // The click handler looks the deal up again when the click happens. A deal whose id is 0
        // is ignored and never reaches the listener.
        holder.parent.setOnClickListener(view -> {
            if (deals.get(position).getDealId() == 0) {
                return;
            }
            dealListener.onDealSelected(position);
        });
        // Returning true consumes the long press, so no ordinary click follows it.
        holder.parent.setOnLongClickListener(view -> {
            dealListener.onDealLongPress(position, holder.parent);
            return true;
        });


    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvDealName;
        TextView tvEmail;
        TextView tvCost;
        RelativeLayout parent;
        CircularTextView tvImage;
        ImageView ivEmail;
        TextView tvDisplay;
        TextView tvDisplayValue;
        CardView cvOuter;
        LinearLayout llEmail;
        LinearLayout llInfo;
        LinearLayout llNew;
        TextView tvDealNameNew;
        TextView tvCostNew;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDealName = itemView.findViewById(R.id.tvDealName);
            tvEmail = itemView.findViewById(R.id.tvEmail);
            tvCost = itemView.findViewById(R.id.tvCost);
            parent = itemView.findViewById(R.id.parent);
            tvImage = itemView.findViewById(R.id.tvImage);
            ivEmail = itemView.findViewById(R.id.ivEmail);
            llEmail = itemView.findViewById(R.id.llEmail);
            tvDisplay = itemView.findViewById(R.id.tvDisplay);
            tvDisplayValue = itemView.findViewById(R.id.tvDisplayValue);
            cvOuter = itemView.findViewById(R.id.cvOuter);
            llInfo = itemView.findViewById(R.id.llInfo);
            llNew = itemView.findViewById(R.id.llNew);
            tvDealNameNew = itemView.findViewById(R.id.tvDealNameNew);
            tvCostNew = itemView.findViewById(R.id.tvCostNew);

        }
    }

    /**
     * Row callbacks the caller implements: a tap reports the position, and a long press also
     * passes the row's parent view.
     */
    public static abstract class DealListener {
        public abstract void onDealSelected(int position);

        public abstract void onDealLongPress(int position, View holderView);
    }
}
