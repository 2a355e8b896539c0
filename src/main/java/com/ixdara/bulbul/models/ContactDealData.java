package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.deal.Deal;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactDealData implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("deals")
    private ArrayList<Deal> deals;

    public int getCount() {
        return count;
    }

    public ArrayList<Deal> getDeals() {
        return deals == null ? new ArrayList<>() : deals;
    }
}
