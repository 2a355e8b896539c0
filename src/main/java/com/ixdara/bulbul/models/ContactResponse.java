package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.contacts.ContactModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactResponse implements Serializable {

    @Expose
    @SerializedName("contact_data")
    private ArrayList<ContactModel> contactModels;

    @Expose
    @SerializedName("video_call_link")
    private ArrayList<String> videoLinks;

    public ArrayList<ContactModel> getContactModels() {
        return contactModels == null ? new ArrayList<>() : contactModels;
    }

    public ArrayList<String> getVideoLinks() {
        return videoLinks == null ? new ArrayList<>() : videoLinks;
    }
}
