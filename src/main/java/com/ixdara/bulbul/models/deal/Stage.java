package com.ixdara.bulbul.models.deal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Stage implements Serializable {

    @Expose
    @SerializedName("stage_id")
    private int stageId;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * 1 when the stage is active, as the server sends it.
     */
    @Expose
    @SerializedName("is_active")
    private int isActive;

    public int getStageId() {
        return stageId;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public int isActive() {
        return isActive;
    }
}
