/*
 * Gson-mapped wrapper extending BaseModel whose only own field is a Pipeline list under the JSON
 * key "data"; getData returns that list as stored, which is null when the key is absent.
 */
package com.ixdara.bulbul.models.deal;

import com.ixdara.bulbul.models.BaseModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PipelineData extends BaseModel implements Serializable {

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
