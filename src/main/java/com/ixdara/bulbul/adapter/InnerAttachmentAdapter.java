/*
 * Lists the file names of an email's attachments. Tapping a name requests a link for that
 * attachment from the server and opens the returned link with ACTION_VIEW. The deal id and message
 * id given to the constructor are sent with every request, together with the current user's access
 * token, role and user id. The context must be an EmailDetailsActivity, because the response
 * handler casts it to one.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.EmailDetailsActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.AttachmentLinkResponse;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.EmailAttachment;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;

import java.util.ArrayList;

import org.json.JSONArray;

public class InnerAttachmentAdapter extends RecyclerView.Adapter<InnerAttachmentAdapter.ViewHolder> {
    private Context ctx;
    private ArrayList<EmailAttachment> data;
    private int dealId;
    private String messageId;

    /**
     * These ids are fixed for the adapter's life and used by every link request.
     */
    public InnerAttachmentAdapter(Context context, ArrayList<EmailAttachment> attachments, int dealId, String messageId) {
        this.ctx = context;
        this.data = attachments;
        this.dealId = dealId;
        this.messageId = messageId;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inner_attachment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.tvFile.setText(data.get(position).getFilename());
        // The item is looked up at click time by the position captured in this bind.
        holder.tvFile.setOnClickListener(v -> {
            getAttachmentLink(data.get(position));
        });
    }

    private void getAttachmentLink(EmailAttachment attachment) {
        UserData userData = CommonData.getUserData();
        // attachment_ids is a JSON array holding only this attachment's id, so one click asks for
        // one link.
        CommonParams commonParams = new CommonParams.Builder(ctx)
                .add("access_token", userData.getAccessToken())
                .add("deal_id", dealId)
                .add("filename", attachment.getFilename())
                .add("message_id", messageId)
                .add("mime_type", attachment.getType())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("attachment_ids", new JSONArray().put(attachment.getId()))
                .add("device_type", "1")
                .build();

        // The cast throws ClassCastException on click if the adapter was built with any other kind
        // of context.
        RestClient.getApiInterface(ctx).getAttachmentLink(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>((EmailDetailsActivity) ctx, true, true) {
            @Override
            public void success(BaseModel object) {
                // Any exception while reading the link or starting the viewer, such as no app
                // being able to open the URI, is printed and nothing is shown to the user.
                try {
                    AttachmentLinkResponse attachmentLinkResponse = object.toResponseModel(AttachmentLinkResponse.class);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentLinkResponse.getLink()));
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFile;


        public ViewHolder(View itemView) {
            super(itemView);
            tvFile = itemView.findViewById(R.id.tvFile);

        }
    }
}
