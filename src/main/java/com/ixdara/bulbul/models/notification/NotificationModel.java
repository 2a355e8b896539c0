package com.ixdara.bulbul.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotificationModel implements Serializable {

    @Expose
    @SerializedName("notification_id")
    private int id;

    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("seen")
    private int seen;

    @Expose
    @SerializedName("deal_id")
    private int dealId;

    @Expose
    @SerializedName("contact_id")
    private String contactId;

    @Expose
    @SerializedName("from_phone_number")
    private String fromPhoneNumber;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    private String date;

    private int backgroundColor;

    private int textColor;

    private int imageResource;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public int getDealId() {
        return dealId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getFromPhoneNumber() {
        return fromPhoneNumber;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
}
