package com.ixdara.bulbul.models.plivoMessaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlivoSmsModel implements Serializable {

    @Expose
    @SerializedName("message_body")
    private String messageBody;

    @Expose
    @SerializedName("direction")
    private String direction;

    @Expose
    @SerializedName("from_phone_number")
    private String fromPhoneNumber;

    @Expose
    @SerializedName("to_phone_number")
    private String toPhoneNumber;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    @Expose
    @SerializedName("unseen_count")
    private int unseen_count;

    @Expose
    @SerializedName("name_to_display")
    private String nameToDisplay;

    private String header;

    private boolean showHeader;

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getDirection() {
        return direction == null ? "" : direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFromPhoneNumber() {
        return fromPhoneNumber;
    }

    public void setFromPhoneNumber(String fromPhoneNumber) {
        this.fromPhoneNumber = fromPhoneNumber;
    }

    public String getToPhoneNumber() {
        return toPhoneNumber;
    }

    public void setToPhoneNumber(String toPhoneNumber) {
        this.toPhoneNumber = toPhoneNumber;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getUnseen_count() {
        return unseen_count;
    }

    public String getNameToDisplay() {
        return nameToDisplay;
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
