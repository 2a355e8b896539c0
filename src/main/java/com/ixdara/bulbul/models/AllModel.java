package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One row of the deal or contact "All" timeline. type selects the kind of row: 1 history,
 * 2 activity, 3 email, 4 call, 5 note, 6 file, 7 sms. Activity rows carry the fields of
 * ActivityModel; the others fill only the fields of their kind.
 */
public class AllModel extends ActivityModel {

    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("sorted_date")
    private long sortedDate;

    @Expose
    @SerializedName("changed_by")
    private String changedBy;

    @Expose
    @SerializedName("attachment_link")
    private String attachmentLink;

    @Expose
    @SerializedName("filename")
    private String filename;

    @Expose
    @SerializedName("file_name")
    private String fileName;

    @Expose
    @SerializedName("file_label")
    private String fileLabel;

    @Expose
    @SerializedName("size")
    private long size;

    @Expose
    @SerializedName("call_name")
    private String callName;

    @Expose
    @SerializedName("to_phone_number")
    private String toPhoneNumber;

    @Expose
    @SerializedName("result")
    private String result;

    @Expose
    @SerializedName("duration")
    private int duration;

    @Expose
    @SerializedName("uri")
    private String uri;

    @Expose
    @SerializedName("attachments")
    private ArrayList<EmailAttachment> attachments;

    @Expose
    @SerializedName("thread_id")
    private String threadId;

    @Expose
    @SerializedName("message_id")
    private String messageId;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("body")
    private String body;

    @Expose
    @SerializedName("channel_id")
    private String channelId;

    @Expose
    @SerializedName("direction")
    private String direction;

    @Expose
    @SerializedName("from_phone_number")
    private String fromPhoneNumber;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public long getSortedDate() {
        return sortedDate;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public String getAttachmentLink() {
        return attachmentLink;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileLabel() {
        return fileLabel;
    }

    public long getSize() {
        return size;
    }

    public String getCallName() {
        return callName;
    }

    public String getToPHoneNumber() {
        return toPhoneNumber;
    }

    public String getResult() {
        return result;
    }

    public int getDuration() {
        return duration;
    }

    public String getUri() {
        return uri;
    }

    public ArrayList<EmailAttachment> getAttachments() {
        return attachments;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDirection() {
        return direction == null ? "" : direction;
    }

    public String getFromPhoneNumber() {
        return fromPhoneNumber;
    }
}
