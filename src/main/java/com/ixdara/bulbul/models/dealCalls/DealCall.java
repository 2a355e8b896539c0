package com.ixdara.bulbul.models.dealCalls;

import com.ixdara.bulbul.models.Contact;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One logged call of a deal or contact: who called whom, its result and duration in seconds, and
 * its recording when there is one.
 */
public class DealCall implements Serializable {

    @Expose
    @SerializedName("start_time")
    private String startTime;

    @Expose
    @SerializedName("from")
    private Contact from;

    @Expose
    @SerializedName("to")
    private Contact to;

    @Expose
    @SerializedName("result")
    private String result;

    @Expose
    @SerializedName("duration")
    private int duration;

    @Expose
    @SerializedName("recording")
    private Recording recording;

    public String getStartTime() {
        return startTime;
    }

    public Contact getFrom() {
        return from == null ? new Contact() : from;
    }

    public Contact getTo() {
        return to == null ? new Contact() : to;
    }

    public String getResult() {
        return result;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Null when the call has no recording.
     */
    public Recording getRecording() {
        return recording;
    }

    public static class Recording implements Serializable {

        @Expose
        @SerializedName("uri")
        private String uri;

        public String getUri() {
            return uri;
        }
    }
}
