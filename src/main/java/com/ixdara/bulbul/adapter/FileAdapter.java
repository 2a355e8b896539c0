/*
 * Shows a deal's files as a vertical timeline. Each row has the file name as a tappable link, the
 * creator, the creation time and the size. tv1 and tv2 serve as connector lines above and below
 * each entry and are hidden at the ends of the list. Each bind stores its position in
 * scrolledPosition, which the caller can read or overwrite.
 */
package com.ixdara.bulbul.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.DealFile;
import com.ixdara.bulbul.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyViewHolder> {

    private FragmentActivity activity;
    private ArrayList<DealFile> data;
    /**
     * Holds the position of the most recent bind, which also sets it through setScrolledPosition.
     */
    private int scrolledPosition;

    public FileAdapter(FragmentActivity activity, ArrayList<DealFile> data) {
        this.activity = activity;
        this.data = data;
    }

    public int getScrolledPosition() {
        return scrolledPosition;
    }

    public void setScrolledPosition(int scrolledPosition) {
        this.scrolledPosition = scrolledPosition;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_deal_file, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        DealFile file = data.get(position);
        String link = file.getLink();
        String filename = file.getFilename();
        String fileName = file.getFileName();
        String label = file.getLabel();

        // The link and the name are HTML-escaped before they go into the anchor, so quotes or "<"
        // in either can't break the markup. String.valueOf turns a null value into the text
        // "null". The visible name comes from getFilename.
        String htmlString = "<html><a href=\"" + TextUtils.htmlEncode(String.valueOf(link)) + "\">" + TextUtils.htmlEncode(String.valueOf(filename)) + "</a></html>";

        // LinkMovementMethod makes the anchor inside the TextView respond to taps.
        holder.tvName.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tvName.setText(Html.fromHtml(htmlString));

        // The description and contact lines both show the creator.
        holder.tvDescription.setText(file.getCreatedBy());


        holder.tvDate.setText(getDate(file.getCreatedAt()));


        holder.tvContact.setText(file.getCreatedBy());

        holder.tvSize.setText(Utils.getFileSize(file.getSize()));


        holder.parent.setOnClickListener(view -> {
        });

        // Hide the connector lines above the first item and below the last one
        if (position == 0) {
            holder.tv1.setVisibility(View.INVISIBLE);
            if (data.size() == 1) {
                holder.tv2.setVisibility(View.INVISIBLE);
            } else {
                holder.tv2.setVisibility(View.VISIBLE);
            }
        } else {
            // Example: with one item, row 0 hides both lines. With three items, row 0 hides only
            // the top line, row 1 shows both, and row 2 hides only the bottom line.
            if (position == data.size() - 1) {
                holder.tv1.setVisibility(View.VISIBLE);
                holder.tv2.setVisibility(View.INVISIBLE);
            } else {
                holder.tv1.setVisibility(View.VISIBLE);
                holder.tv2.setVisibility(View.VISIBLE);
            }
        }

        // Runs on every bind, so the stored value follows whichever row RecyclerView bound last.
        setScrolledPosition(position);
    }

    /**
     * Converts a timestamp in the form yyyy-MM-dd'T'HH:mm:ss.SSS plus an offset into "dd MMMM yy,
     * hh:mm a" text, using the device's default locale and time zone. Any failure, including null
     * input or a value without milliseconds, returns "".
     */
    private static String getDate(String dateString) {
        String outputPattern = "";
        try {
            String expectedPattern = "dd MMMM yy, hh:mm a";
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat(expectedPattern);

            // Turn a trailing "Z" into a numeric offset the parser accepts
            dateString = dateString.replaceAll("Z$", "+0000");
            Date obj;
            try {
                // Pattern letter Z expects a numeric offset such as +0000, which is why a trailing
                // "Z" is replaced first. Input that already ends in a numeric offset is left as it
                // is.
                SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                obj = dtf.parse(dateString);
                outputPattern = sdf.format(obj);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputPattern;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout parent;
        private TextView tvName;
        private TextView tvDescription;
        private TextView tvDate;
        private TextView tvSize;
        private TextView tvContact;
        private TextView tv1;
        private TextView tv2;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvSize = itemView.findViewById(R.id.tvSize);
            parent = itemView.findViewById(R.id.parent);
            tvContact = itemView.findViewById(R.id.tvContact);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
        }
    }

}
