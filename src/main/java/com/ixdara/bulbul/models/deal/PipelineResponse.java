/*
 * Holds the same Pipeline list under "data" as PipelineData, but extends BaseModelArray and does
 * not declare Serializable itself; getData returns the list as stored, possibly null.
 */
package com.ixdara.bulbul.models.deal;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PipelineResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<Pipeline> data;

    public ArrayList<Pipeline> getData() {
        return data;
    }

    public void setData(ArrayList<Pipeline> data) {
        this.data = data;
    }
}
