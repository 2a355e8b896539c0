package com.ixdara.bulbul.models.dealSMS;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealSMS implements Serializable {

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
    @SerializedName("to_phone_number")
    private String toPhoneNumber;

    @Expose
    @SerializedName("from_phone_number")
    private String fromPhoneNumber;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    private String header;

    private boolean showHeader;

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getDirection() {
        return direction == null ? "" : direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getToPhoneNumber() {
        return toPhoneNumber;
    }

    public void setToPhoneNumber(String toPhoneNumber) {
        this.toPhoneNumber = toPhoneNumber;
    }

    public String getFromPhoneNumber() {
        return fromPhoneNumber;
    }

    public void setFromPhoneNumber(String fromPhoneNumber) {
        this.fromPhoneNumber = fromPhoneNumber;
    }

    public String getCreatedAt() {
        return createdAt;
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
