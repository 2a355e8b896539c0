/*
 * Gson-mapped holder for a "messages" list of HippoChatMessage. Unlike the BaseModelArray wrappers
 * it has no status or message, and the list is null when the key is absent.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class HippoChatResponse implements Serializable {

    @Expose
    @SerializedName("messages")
    private ArrayList<HippoChatMessage> messages;

    public ArrayList<HippoChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<HippoChatMessage> messages) {
        this.messages = messages;
    }
}
