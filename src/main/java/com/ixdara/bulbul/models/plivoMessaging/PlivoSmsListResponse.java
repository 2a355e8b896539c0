package com.ixdara.bulbul.models.plivoMessaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PlivoSmsListResponse implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("messages")
    private ArrayList<PlivoSmsModel> messages;

    public int getCount() {
        return count;
    }

    public ArrayList<PlivoSmsModel> getMessages() {
        return messages == null ? new ArrayList<>() : messages;
    }
}
