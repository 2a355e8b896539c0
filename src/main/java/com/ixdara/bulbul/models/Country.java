package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Country implements Serializable {

    @Expose
    @SerializedName("country_name")
    private String countryName;

    public String getCountryName() {
        return countryName == null ? "" : countryName;
    }
}
