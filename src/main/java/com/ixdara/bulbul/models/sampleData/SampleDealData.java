package com.ixdara.bulbul.models.sampleData;

import com.ixdara.bulbul.models.deal.Organisation;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SampleDealData implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("organization")
    private Organisation organization;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("currency_id")
    private int currency;

    @Expose
    @SerializedName("estimated_worth")
    private String estimatedWorth;

    public String getName() {
        return name;
    }

    public Organisation getOrganization() {
        return organization;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public int getCurrency() {
        return currency;
    }

    public String getEstimatedWorth() {
        return estimatedWorth;
    }
}
