package com.ixdara.bulbul.models.sampleData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SampleActivityData implements Serializable {

    @Expose
    @SerializedName("activity_title")
    private String title;

    @Expose
    @SerializedName("activity_notes")
    private String notes;

    @Expose
    @SerializedName("activity_label")
    private int label;

    @Expose
    @SerializedName("send_notification")
    private int sendNotification;

    @Expose
    @SerializedName("notification_time")
    private int notificationTime;

    @Expose
    @SerializedName("notification_type")
    private int notificationType;

    public String getTitle() {
        return title;
    }

    public String getNotes() {
        return notes;
    }

    public int getLabel() {
        return label;
    }

    public int getSendNotification() {
        return sendNotification;
    }

    public int getNotificationTime() {
        return notificationTime;
    }

    public int getNotificationType() {
        return notificationType;
    }
}
