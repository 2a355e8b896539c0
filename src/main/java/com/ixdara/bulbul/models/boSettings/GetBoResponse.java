/*
 * Wraps the BOModel list found under the data key, alongside what BaseModelArray reads. Each
 * BOModel carries its module settings as unparsed text.
 */
package com.ixdara.bulbul.models.boSettings;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetBoResponse extends BaseModelArray{
    @Expose
    @SerializedName("data")
    private ArrayList<BOModel> data;

    public ArrayList<BOModel> getData() {
        return data;
    }

    public void setData(ArrayList<BOModel> data) {
        this.data = data;
    }
}
