package com.ixdara.bulbul.models.callLogs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the softphone's call log. The natural order is by start time, newest first, so the
 * calls of one day sit together under one header.
 */
public class CallLog implements Serializable, Comparable<CallLog> {

    @Expose
    @SerializedName("direction")
    private String direction;

    @Expose
    @SerializedName("from")
    private String from;

    @Expose
    @SerializedName("to")
    private String to;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    /**
     * "yyyy-MM-dd HH:mm:ss", so comparing the text compares the times.
     */
    @Expose
    @SerializedName("start_time")
    private String startTime;

    @Expose
    @SerializedName("is_missed_call")
    private int isMissedCall;

    private String header;

    private boolean showHeader;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getIsMissedCall() {
        return isMissedCall;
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

    // Newest start time first; a missing start time sorts last.
    @Override
    public int compareTo(CallLog other) {
        String mine = startTime == null ? "" : startTime;
        String theirs = other.startTime == null ? "" : other.startTime;
        return theirs.compareTo(mine);
    }
}
