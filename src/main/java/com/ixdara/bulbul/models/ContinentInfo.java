package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContinentInfo implements Serializable {

    @Expose
    @SerializedName("country_code")
    private String countryCode;

    @Expose
    @SerializedName("continent_code")
    private String continentCode;

    public String getCountryCode() {
        return countryCode;
    }

    public String getContinentCode() {
        return continentCode;
    }
}
