package com.ixdara.bulbul.models.dealMessages;

import com.ixdara.bulbul.models.EmailAttachment;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One email of a thread. decodedBody and expanded are kept on the device only.
 */
public class MessageModel implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("message_id")
    private String messageId;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("thread_id")
    private String threadId;

    @Expose
    @SerializedName("snippet")
    private String snippet;

    @Expose
    @SerializedName("html")
    private String html;

    @Expose
    @SerializedName("headers")
    private ArrayList<MessageHeader> headers;

    @Expose
    @SerializedName("attachments")
    private ArrayList<EmailAttachment> attachments;

    private String decodedBody;

    private boolean expanded;

    public String getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getSnippet() {
        return snippet == null ? "" : snippet;
    }

    public String getHtml() {
        return html;
    }

    public ArrayList<MessageHeader> getHeaders() {
        return headers == null ? new ArrayList<>() : headers;
    }

    public ArrayList<EmailAttachment> getAttachments() {
        return attachments == null ? new ArrayList<>() : attachments;
    }

    public String getDecodedBody() {
        return decodedBody;
    }

    public void setDecodedBody(String decodedBody) {
        this.decodedBody = decodedBody;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
