/*
 * Holds one reason record read from JSON by Gson, where each field's @SerializedName names the key
 * it is filled from. Serializable lets the whole object be passed through Java serialization.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Reason implements Serializable{
    @SerializedName("reason_id")
    @Expose
    private int id;

    @SerializedName("stage_id")
    @Expose
    private int stageId;

    /**
     * Unlike stageId, the deal stage id is held as a String rather than an int.
     */
    @SerializedName("deal_stage_id")
    @Expose
    private String dealStageId;

    @SerializedName("reason")
    @Expose
    private String reason;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public String getDealStageId() {
        return dealStageId;
    }

    public void setDealStageId(String dealStageId) {
        this.dealStageId = dealStageId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
