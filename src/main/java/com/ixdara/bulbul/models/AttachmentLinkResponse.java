package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AttachmentLinkResponse implements Serializable {

    @Expose
    @SerializedName("link")
    private String link;

    public String getLink() {
        return link;
    }
}
