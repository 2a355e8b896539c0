package com.ixdara.bulbul.models.dealNotes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealNote implements Serializable {

    @Expose
    @SerializedName("notes")
    private String notes;

    @Expose
    @SerializedName("created_by")
    private String createdBy;

    @Expose
    @SerializedName("created_at")
    private long createdAt;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
