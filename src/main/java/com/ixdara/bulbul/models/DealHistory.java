package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealHistory implements Serializable {

    @Expose
    @SerializedName("type_info")
    private String typeInfo;

    @Expose
    @SerializedName("changed_by")
    private String changedBy;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    public String getTypeInfo() {
        return typeInfo == null ? "" : typeInfo;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
