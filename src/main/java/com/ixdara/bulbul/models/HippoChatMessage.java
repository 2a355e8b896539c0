package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HippoChatMessage implements Serializable {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("message_type")
    private int messageType;

    @Expose
    @SerializedName("user_type")
    private int userType;

    @Expose
    @SerializedName("date_time")
    private String dateTime;

    private String header;

    private boolean showHeader;

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getUserType() {
        return userType;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }
}
