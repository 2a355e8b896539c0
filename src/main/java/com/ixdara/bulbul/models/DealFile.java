package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealFile implements Serializable {

    @Expose
    @SerializedName("link")
    private String link;

    @Expose
    @SerializedName("filename")
    private String filename;

    @Expose
    @SerializedName("file_name")
    private String fileName;

    @Expose
    @SerializedName("file_label")
    private String label;

    @Expose
    @SerializedName("created_by")
    private String createdBy;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("size")
    private long size;

    public String getLink() {
        return link;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLabel() {
        return label;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public long getSize() {
        return size;
    }
}
