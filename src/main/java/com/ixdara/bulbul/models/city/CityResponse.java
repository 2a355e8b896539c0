/*
 * Holds the City list that Gson reads from the "data" key of a response, on top of what
 * BaseModelArray carries.
 */
package com.ixdara.bulbul.models.city;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CityResponse extends BaseModelArray {
    @Expose
    @SerializedName("data")
    private ArrayList<City> data;

    /**
     * A null list yields a fresh empty list, so items added to it are not stored here.
     */
    public ArrayList<City> getData() {
        return data != null ? data : new ArrayList<>();
    }

    public void setData(ArrayList<City> data) {
        this.data = data;
    }
}
