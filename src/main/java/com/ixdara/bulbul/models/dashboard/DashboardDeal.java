/*
 * Holds the dashboard's deal section: a Deal list from "deals" and a separate "total_deals" total.
 */
package com.ixdara.bulbul.models.dashboard;

import com.ixdara.bulbul.models.deal.Deal;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DashboardDeal implements Serializable {
    @Expose
    @SerializedName("deals")
    private ArrayList<Deal> deals;
    /**
     * Read from the JSON independently of the list, so it is not derived from deals.size().
     */
    @Expose
    @SerializedName("total_deals")
    private long totalCount;

    /**
     * A null list yields a fresh empty list that is not stored back.
     */
    public ArrayList<Deal> getDeals() {
        return deals != null ? deals : new ArrayList<>();
    }

    public void setDeals(ArrayList<Deal> deals) {
        this.deals = deals;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
