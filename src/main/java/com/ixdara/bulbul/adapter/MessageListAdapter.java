/*
 * Binds a list of SMS records to conversation rows in a RecyclerView, each showing the message
 * body, a title, a one-letter avatar and a timestamp relative to today. The list and a row-click
 * callback are supplied at construction. setData swaps the list without calling any notify method.
 * Each row's click reports the position it was bound at back through the callback.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.plivoMessaging.PlivoSmsModel;
import com.ixdara.bulbul.utility.CircularTextView;
import com.ixdara.bulbul.utility.DateUtils;
import com.ixdara.bulbul.utility.FormatterUtils;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.Holder> implements Constants {
    private Context context;
    private ArrayList<PlivoSmsModel> data;
    private OnRowClickListener listener;


    public interface OnRowClickListener {
        void onRowClick(int adapterPosition);
    }

    public MessageListAdapter(Context context, ArrayList<PlivoSmsModel> data, OnRowClickListener listener) {

        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Only replaces the list reference; the RecyclerView is not told, so rows change only after
     * the caller triggers a refresh.
     */
    public void setData(ArrayList<PlivoSmsModel> data) {
        this.data = data;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_list, parent, false);
        return new MessageListAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        PlivoSmsModel model = data.get(position);


        holder.tvInfo.setText(model.getMessageBody());

        String title = model.getNameToDisplay();
        if (title == null) {
            title = "";
        }
        // A null name was turned into "" above, so both cases reach this branch. The avatar shows
        // the fixed text "UK", and the title falls back to the phone number of the other party. A
        // direction other than "Outbound" or "Inbound" leaves the title empty.
        if (title.isEmpty()) {
            holder.tvImage.setText("UK");
            // Unknown contact: show the other party's phone number instead
            switch (model.getDirection()) {
                case "Outbound":
                    title = model.getToPhoneNumber();
                    break;

                case "Inbound":
                    title = model.getFromPhoneNumber();
                    break;
            }
            holder.tvTitle.setText(title);
        } else {
            holder.tvImage.setText(Utils.getChar1(title.toUpperCase()));
            holder.tvTitle.setText(FormatterUtils.getInstance().getName(title));
        }
        // The avatar colour is chosen from the row position, not from the contact, so the same
        // contact can get a different colour at another position.
        holder.tvImage.setSolidColor(Utils.getRandomColor(context, position));
        holder.tvTime.setText(getDate(model.getCreatedAt()));
        // The lambda captures the position passed to this bind, and that value is what the
        // callback receives.
        holder.parent.setOnClickListener(v -> {
            listener.onRowClick(position);
        });
    }


    class Holder extends RecyclerView.ViewHolder {

        private CircularTextView tvImage;
        private TextView tvTitle, tvInfo, tvTime;
        private RelativeLayout parent;

        public Holder(View itemView) {
            super(itemView);

            tvImage = (CircularTextView) itemView.findViewById(R.id.tvImage);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvInfo = (TextView) itemView.findViewById(R.id.tvInfo);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            parent = (RelativeLayout) itemView.findViewById(R.id.parent);
        }
    }

    /**
     * The variable named year actually holds today's date as yyyy-MM-dd. It is compared with the
     * text before "T" in the timestamp. A match gives a 12-hour clock time such as 03:15 PM,
     * yesterday's date gives the localized "yesterday" string, and any other day gives day plus
     * month name.
     */
    private String getDate(String strDate) {
        String year = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the month and year over as needed, so the first of a month yields the
        // last day of the previous month.
        calendar.add(Calendar.DATE, -1);
        String yesterday = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");
        String date = strDate.split("T")[0];
        if (date.equalsIgnoreCase(year)) {
            return DateUtils.getFormattedDateFromTimestamp(strDate, "hh:mm aa");
        } else if (date.equalsIgnoreCase(yesterday)) {
            return context.getString(R.string.yesterday);
        }

        // Older messages show only the day and the month name. The year is dropped, so entries
        // from different years with the same day and month look alike.
        return DateUtils.getDate(date, "yyyy-MM-dd", "dd MMMM");
    }
}
