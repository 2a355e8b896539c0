package com.ixdara.bulbul.models.deal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The deals of one stage.
 */
public class ViewDeal implements Serializable {

    @Expose
    @SerializedName("stage_id")
    private String stageId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("deal_count")
    private int dealCount;

    @Expose
    @SerializedName("deals")
    private ArrayList<Deal> deals;

    public String getStageId() {
        return stageId == null ? "" : stageId;
    }

    public String getTitle() {
        return title;
    }

    public int getDealCount() {
        return dealCount;
    }

    public ArrayList<Deal> getDeals() {
        return deals == null ? new ArrayList<>() : deals;
    }
}
