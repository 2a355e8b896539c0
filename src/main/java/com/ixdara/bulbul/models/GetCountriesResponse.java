/*
 * Response wrapper with a Country list under "data" plus the inherited status and message.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetCountriesResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<Country> data;

    public ArrayList<Country> getData() {
        // A null list yields a new empty list that is not stored, so changes made to it are lost.
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(ArrayList<Country> data) {
        this.data = data;
    }
}
