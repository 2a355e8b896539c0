/*
 * Gson response wrapper that adds a "data" list of ViewDeal to the inherited status and message;
 * getData returns null when the key is missing.
 */
package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.deal.ViewDeal;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DealsResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<ViewDeal> data;

    public ArrayList<ViewDeal> getData() {
        return data;
    }

    public void setData(ArrayList<ViewDeal> data) {
        this.data = data;
    }
}
