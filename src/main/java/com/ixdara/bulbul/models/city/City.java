package com.ixdara.bulbul.models.city;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class City implements Serializable {

    @Expose
    @SerializedName("city_name")
    private String cityName;

    public String getCityName() {
        return cityName;
    }
}
