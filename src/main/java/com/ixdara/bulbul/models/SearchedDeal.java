package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchedDeal implements Serializable {

    @Expose
    @SerializedName("deal_id")
    private String dealId;

    @Expose
    @SerializedName("name")
    private String name;

    public String getDealId() {
        return dealId;
    }

    public String getName() {
        return name;
    }
}
