package com.ixdara.bulbul.models.dealMessages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageData implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("messages")
    private ArrayList<MessageModel> messages;

    public int getCount() {
        return count;
    }

    public ArrayList<MessageModel> getMessages() {
        return messages == null ? new ArrayList<>() : messages;
    }
}
