/*
 * Gson response wrapper that adds a "data" list of AllModel items to the inherited status and
 * message; the list stays null when the key is absent.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AllData extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<AllModel> data;

    public ArrayList<AllModel> getData() {
        return data;
    }

    public void setData(ArrayList<AllModel> data) {
        this.data = data;
    }
}
