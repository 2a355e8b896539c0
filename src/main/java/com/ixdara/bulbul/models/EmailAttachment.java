package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmailAttachment implements Serializable {

    @Expose
    @SerializedName("attachment_id")
    private String id;

    @Expose
    @SerializedName("filename")
    private String filename;

    @Expose
    @SerializedName("mime_type")
    private String type;

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getType() {
        return type;
    }
}
