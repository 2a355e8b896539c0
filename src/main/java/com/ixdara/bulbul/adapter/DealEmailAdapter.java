/*
 * Binds email messages to item_email rows. Each row takes its subject and date from the message
 * headers, shows the snippet as HTML, and lists up to two attachment names plus a "+N" count for
 * the rest. Tapping an attachment posts a request with the stored user's credentials and the
 * current dealId, then opens the returned link with an ACTION_VIEW intent. Tapping the count opens
 * a full-screen dialog listing every attachment through AttachmentAdapter, whose taps use the same
 * request, and row taps pass the position and thread id to OnEmailClickListener. setDealId should
 * be called before attachments are tapped, since dealId otherwise keeps the int default of zero.
 */
package com.ixdara.bulbul.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.AttachmentLinkResponse;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.EmailAttachment;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.dealMessages.MessageHeader;
import com.ixdara.bulbul.models.dealMessages.MessageModel;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class DealEmailAdapter extends RecyclerView.Adapter<DealEmailAdapter.MyViewHolder> {

    private FragmentActivity activity;
    private ArrayList<MessageModel> data;
    private int scrolledPosition;
    private OnEmailClickListener listener;
    private int dealId;
    /**
     * Pixel caps for attachment label widths, computed once from the screen width in the
     * constructor.
     */
    private int maxAttachmentWidthMultiple;
    private int maxAttachmentWidthDual;
    private int maxAttachmentWidthSingle;

    public DealEmailAdapter(FragmentActivity activity, ArrayList<MessageModel> data, OnEmailClickListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Example on a 1080-pixel-wide screen: multiple = 1080*60/200 = 324 (30%), dual =
        // 1080*70/200 = 378 (35%), single = 1080*70/100 = 756 (70%). Multiplying before the
        // integer division keeps precision, and only the final fraction is dropped.
        maxAttachmentWidthMultiple = (displayMetrics.widthPixels * 60) / 200;
        maxAttachmentWidthDual = (displayMetrics.widthPixels * 70) / 200;
        maxAttachmentWidthSingle = (displayMetrics.widthPixels * 70) / 100;
    }

    public void setDealId(int dealId) {
        this.dealId = dealId;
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

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_email, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        MessageModel email = data.get(position);
        holder.tvName.setText(getSubject(email.getHeaders()));
        // An empty snippet collapses the description with GONE; a non-empty one is rendered
        // through Html.fromHtml so markup and entities become formatted text.
        if (email.getSnippet().isEmpty())
            holder.tvDescription.setVisibility(View.GONE);
        else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(Html.fromHtml(email.getSnippet()));
        }
        // When there is no Date header, getEmailDate returns an empty string, which fails to parse
        // and leaves the date view blank.
        holder.tvDate.setText(getDate(getEmailDate(email)));

        ArrayList<EmailAttachment> attachments;

        // A null attachment list is replaced by an empty one so the size checks below need no null
        // test.
        if (email.getAttachments() == null)
            attachments = new ArrayList<>();
        else {
            attachments = email.getAttachments();
        }
        // These branches only set width caps; zero attachments falls into the multiple branch,
        // which has no visible effect because the container is hidden below.
        if (attachments.size() == 1) {
            holder.tvFile1.setMaxWidth(maxAttachmentWidthSingle);
        } else if (attachments.size() == 2) {
            holder.tvFile1.setMaxWidth(maxAttachmentWidthDual);
            holder.tvFile2.setMaxWidth(maxAttachmentWidthDual);
        } else {
            holder.tvFile1.setMaxWidth(maxAttachmentWidthMultiple);
            holder.tvFile2.setMaxWidth(maxAttachmentWidthMultiple);
        }

        // Both labels and the count are reset before being filled, since a recycled holder may
        // still show a previous row's attachments.
        holder.tvFile1.setVisibility(View.INVISIBLE);
        holder.tvFile2.setVisibility(View.INVISIBLE);
        holder.tvMore.setVisibility(View.GONE);

        if (attachments.size() == 0) {
            holder.llAttachments.setVisibility(View.GONE);
        } else {
            holder.llAttachments.setVisibility(View.VISIBLE);
            holder.tvFile1.setText(attachments.get(0).getFilename());
            holder.tvFile1.setVisibility(View.VISIBLE);
            if (attachments.size() > 1) {
                holder.tvFile2.setText(attachments.get(1).getFilename());
                holder.tvFile2.setVisibility(View.VISIBLE);
            }
            // Beyond two, the remainder is shown as a count; five attachments give "+3".
            if (attachments.size() > 2) {
                holder.tvMore.setVisibility(View.VISIBLE);
                holder.tvMore.setText("+" + (attachments.size() - 2));
            }
        }
        // These handlers read the attachment list from data at tap time using the bind-time
        // position, not the local copy above.
        holder.tvFile1.setOnClickListener(view -> {
            getAttachmentLink(data.get(position), data.get(position).getAttachments().get(0));
        });
        holder.tvFile2.setOnClickListener(view -> {
            getAttachmentLink(data.get(position), data.get(position).getAttachments().get(1));
        });
        holder.tvMore.setOnClickListener(view -> {
            showAllAttachments(data.get(position), data.get(position).getAttachments());
        });

        holder.parent.setOnClickListener(view -> {
            listener.onEmailClick(position, data.get(position).getThreadId());
        });
        // Same connector rule as the call list: the first row hides tv1, the last row hides tv2,
        // and a single row hides both.
        if (position == 0) {
            holder.tv1.setVisibility(View.INVISIBLE);
            if (data.size() == 1)
                holder.tv2.setVisibility(View.INVISIBLE);
            else holder.tv2.setVisibility(View.VISIBLE);
        } else if (position == data.size() - 1) {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.INVISIBLE);
        } else {
            holder.tv1.setVisibility(View.VISIBLE);
            holder.tv2.setVisibility(View.VISIBLE);
        }
        setScrolledPosition(position);
    }

    /**
     * Returns the value of the first header named Date, matched case-insensitively, or an empty
     * string.
     */
    private String getEmailDate(MessageModel email) {
        for (MessageHeader header : email.getHeaders()) {
            if (header.getName().equalsIgnoreCase("Date"))
                return header.getValue();
        }
        return "";
    }

    /**
     * Unlike getEmailDate, this scans every header, so if several Subject headers exist the last
     * one wins; a missing or empty subject becomes the no_subject string in parentheses.
     */
    private String getSubject(ArrayList<MessageHeader> headers) {
        String subject = "";
        for (MessageHeader header : headers) {
            if (header.getName().equalsIgnoreCase("Subject"))
                subject = header.getValue();
        }
        if (subject.isEmpty())
            subject = "(" + activity.getString(R.string.no_subject) + ")";
        return subject;
    }

    public interface OnEmailClickListener {
        void onEmailClick(int position, String threadId);
    }

    /**
     * Expects RFC 2822 style header dates such as "EEE, d MMM yyyy HH:mm:ss Z". Day and month
     * names are parsed in English. On failure this returns "", unlike
     * DealCallAdapter.getDate, which returns its input.
     */
    private static String getDate(String input) {
        String finalDate = "";
        try {
            // The output pattern below has no explicit locale, so its month name and AM/PM marker
            // follow the device's default locale.
            SimpleDateFormat crunchifyFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            SimpleDateFormat date = new SimpleDateFormat("dd MMMM yy, hh:mm a");
            try {
                finalDate = date.format(crunchifyFormat.parse(input));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * Sends one attachment id wrapped in a single-element JSON array, along with the message id,
     * file name, MIME type and dealId, plus the user's token, role and id from CommonData.
     */
    private void getAttachmentLink(MessageModel email, EmailAttachment emailAttachment) {
        UserData userData = CommonData.getUserData();
        CommonParams commonParams = new CommonParams.Builder(activity)
                .add("access_token", userData.getAccessToken())
                .add("deal_id", dealId)
                .add("filename", emailAttachment.getFilename())
                .add("message_id", email.getId())
                .add("mime_type", emailAttachment.getType())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("attachment_ids", new JSONArray().put(emailAttachment.getId()))
                .add("device_type", "1").build();
        RestClient.getApiInterface(activity).getAttachmentLink(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    // Converts the response to AttachmentLinkResponse and opens its link with
                    // ACTION_VIEW; a conversion error, or no activity able to handle the intent,
                    // is caught and printed, and nothing opens.
                    AttachmentLinkResponse response = baseModel.toResponseModel(AttachmentLinkResponse.class);
                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(response.getLink()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    /**
     * Fills a full-screen dialog with the message's attachments; each tap gives a position into
     * that list and fetches its link through getAttachmentLink. The adapter is built from
     * email.getAttachments() while the callback indexes the attachments argument, and the caller
     * passes the same list for both.
     */
    private void showAllAttachments(MessageModel email, ArrayList<EmailAttachment> attachments) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_attachments);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RecyclerView rvAttachments = dialog.findViewById(R.id.rvData);
        AttachmentAdapter adapter = new AttachmentAdapter(activity, email.getAttachments(), dealId, position -> {
            getAttachmentLink(email, attachments.get(position));
        });
        rvAttachments.setLayoutManager(new LinearLayoutManager(activity));
        rvAttachments.setAdapter(adapter);
        ((ImageView) dialog.findViewById(R.id.ivCancel)).setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Looks up each row view once per inflated layout so that binding does no view searching.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvDescription;
        private TextView tvDate;
        private ImageView ivDealType;
        private RelativeLayout parent;
        private LinearLayout llAttachments;
        private TextView tvFile1;
        private TextView tvFile2;
        private TextView tvMore;
        private TextView tv1;
        private TextView tv2;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDate = view.findViewById(R.id.tvDate);
            ivDealType = view.findViewById(R.id.ivDealType);
            parent = view.findViewById(R.id.parent);
            llAttachments = view.findViewById(R.id.llAttachments);
            tvFile1 = view.findViewById(R.id.tvFile1);
            tvFile2 = view.findViewById(R.id.tvFile2);
            tvMore = view.findViewById(R.id.tvMore);
            tv1 = view.findViewById(R.id.tv1);
            tv2 = view.findViewById(R.id.tv2);
        }
    }
}
