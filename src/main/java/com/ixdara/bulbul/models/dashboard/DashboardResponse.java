/*
 * Top-level dashboard payload pairing the "deal" section and the "activity" section, each parsed
 * into its own wrapper.
 */
package com.ixdara.bulbul.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DashboardResponse implements Serializable {
    @Expose
    @SerializedName("deal")
    private DashboardDeal deal;
    @Expose
    @SerializedName("activity")
    private DashboardActivity activity;

    /**
     * No empty default is substituted, so this is null when "deal" was absent.
     */
    public DashboardDeal getDeal() {
        return deal;
    }

    public void setDeal(DashboardDeal deal) {
        this.deal = deal;
    }

    /**
     * Likewise null when "activity" was absent.
     */
    public DashboardActivity getActivity() {
        return activity;
    }

    public void setActivity(DashboardActivity activity) {
        this.activity = activity;
    }
}
