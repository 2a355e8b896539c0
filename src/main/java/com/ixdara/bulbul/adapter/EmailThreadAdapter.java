/*
 * Lists the messages of a deal's email thread, one card each. Only expanded messages show their
 * HTML body in a WebView and their attachments in a nested three-column grid. The constructor
 * expands the last message, which stays expanded; tapping any other card flips the expanded flag
 * stored on its MessageModel and redraws every row. The sender name and avatar letter are parsed
 * from the From header, the description line shows either the To header or the snippet, and
 * InnerAttachmentAdapter builds attachment rows from the deal id and message id.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.dealMessages.MessageHeader;
import com.ixdara.bulbul.models.dealMessages.MessageModel;
import com.ixdara.bulbul.utility.PicassoImageGetter;

import java.util.ArrayList;

public class EmailThreadAdapter extends RecyclerView.Adapter<EmailThreadAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<MessageModel> data;
    /**
     * Passed to every InnerAttachmentAdapter, along with the message id, for the attachment rows.
     */
    private int dealId;
    private int scrolledPosition;

    public EmailThreadAdapter(Context context, ArrayList<MessageModel> data, int dealId) {
        this.context = context;
        this.data = data;
        this.dealId = dealId;
        // The list must not be empty, because index size - 1 on an empty list throws here.
        data.get(data.size() - 1).setExpanded(true);
    }

    /**
     * Only stored and returned; binding in this adapter never changes it.
     */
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
                .inflate(R.layout.item_email_thread, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        MessageModel model = data.get(position);


        // getFrom yields "" when the message has no From header.
        String tempMail = getFrom(model.getHeaders());


        String name = "";


        // Use the display name before "<", or the bare address if there is none
        try {
            // For a From value such as Name <addr>, the name is the text before "<", "Name " with
            // its trailing space. For "<addr>" that part is empty, so the text between "<" and the
            // last character is used. With no From header, the empty string leads to substring(0,
            // -1), which throws, and the catch leaves name as "".
            name = tempMail.indexOf("<") < 0 ? tempMail : tempMail.substring(0, tempMail.indexOf("<"));

            if (name.isEmpty()) {
                name = tempMail.substring(tempMail.indexOf("<") + 1, tempMail.length() - 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.tvName.setText(name);
        // An empty name shows "U" as the avatar letter; otherwise the avatar shows the name's
        // first character in upper case.
        if (name.isEmpty()) {
            holder.tvImage.setText("U");
        } else {
            holder.tvImage.setText(String.valueOf(name.charAt(0)).toUpperCase());
        }


        // Expanded rows show the recipients from the To header and an empty, visible snippet view.
        // Collapsed rows show the snippet, rendered from HTML, in the description line and hide
        // the snippet view.
        if (model.isExpanded()) {
            holder.tvDescription.setText(getTo(model.getHeaders()));
            holder.tvSnippet.setText("");
            holder.tvSnippet.setVisibility(View.VISIBLE);
        } else {
            holder.tvDescription.setText(Html.fromHtml(model.getSnippet()));
            holder.tvSnippet.setVisibility(View.GONE);
        }

        holder.tvSnippet.setMovementMethod(LinkMovementMethod.getInstance());

        // The last message cannot be collapsed; any other row toggles. The full
        // notifyDataSetChanged rebinds every row, which also reloads the WebView of each expanded
        // message on screen.
        holder.parent.setOnClickListener(view -> {
            if (position == data.size() - 1) {
                // the last message always stays expanded
                data.get(position).setExpanded(true);
            } else {
                if (data.get(position).isExpanded()) {
                    data.get(position).setExpanded(false);
                } else {
                    data.get(position).setExpanded(true);
                }
            }
            notifyDataSetChanged();
        });

        if (model.isExpanded()) {
            // getAttachments() must not be null for an expanded message. A new GridLayoutManager
            // and InnerAttachmentAdapter are built each time an expanded row with attachments is
            // bound.
            if (model.getAttachments().size() == 0) {
                holder.llAttachments.setVisibility(View.GONE);
            } else {
                holder.llAttachments.setVisibility(View.VISIBLE);
                holder.rvAttachments.setNestedScrollingEnabled(false);
                holder.rvAttachments.setLayoutManager(new GridLayoutManager(context, 3));
                InnerAttachmentAdapter adapter = new InnerAttachmentAdapter(context, model.getAttachments(), dealId, data.get(position).getId());
                holder.rvAttachments.setAdapter(adapter);
            }


            // Overview mode together with a wide viewport scales wide mail HTML down to the view
            // width. JavaScript is turned off, and the body loads with a null base URL, which
            // WebView treats as about:blank.
            holder.wvEmail.setVisibility(View.VISIBLE);
            holder.wvEmail.getSettings().setLoadWithOverviewMode(true);
            holder.wvEmail.getSettings().setUseWideViewPort(true);
            holder.wvEmail.getSettings().setJavaScriptEnabled(false);
            holder.wvEmail.getSettings().setBuiltInZoomControls(false);
            holder.wvEmail.loadDataWithBaseURL(null, model.getDecodedBody(), "text/html", "UTF-8", null);
        } else {
            holder.llAttachments.setVisibility(View.GONE);
            holder.wvEmail.setVisibility(View.GONE);
        }


    }

    /**
     * Renders HTML with images through PicassoImageGetter. If that throws, it retries as plain
     * Html.fromHtml, and a second failure leaves the text unchanged.
     */
    private void setHtmlString(TextView textView, String body) {
        try {
            PicassoImageGetter p = new PicassoImageGetter(context, textView);
            Spanned htmlSpan = Html.fromHtml(body, p, null);
            textView.setText(htmlSpan);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                textView.setText(Html.fromHtml(body));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the value of the first header whose name matches case-insensitively, or "" if none
     * matches; getFrom and getTo follow the same rule for their own header names.
     */
    private String getSubject(ArrayList<MessageHeader> headers) {
        for (MessageHeader header : headers) {
            if (header.getName().equalsIgnoreCase("Subject")) {
                return header.getValue();
            }
        }
        return "";
    }

    private String getFrom(ArrayList<MessageHeader> headers) {
        for (MessageHeader header : headers) {
            if (header.getName().equalsIgnoreCase("From")) {
                return header.getValue();
            }
        }
        return "";
    }

    private String getTo(ArrayList<MessageHeader> headers) {
        for (MessageHeader header : headers) {
            if (header.getName().equalsIgnoreCase("To")) {
                return header.getValue();
            }
        }
        return "";
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout parent;
        private LinearLayout llAttachments;
        private TextView tvName;
        private TextView tvDescription;
        private TextView tvImage;
        private TextView tvSnippet;
        private WebView wvEmail;
        private RecyclerView rvAttachments;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvImage = itemView.findViewById(R.id.tvImage);
            tvSnippet = itemView.findViewById(R.id.tvSnippet);
            parent = itemView.findViewById(R.id.parent);
            llAttachments = itemView.findViewById(R.id.llAttachments);
            rvAttachments = itemView.findViewById(R.id.rvAttachments);
            wvEmail = itemView.findViewById(R.id.wvEmail);
        }
    }

    /**
     * Callback shape for a tap on an email address, carrying the row position and the address.
     */
    public static abstract class OnEmailClickListener {
        public abstract void onEmailClick(int position, String email);
    }
}
