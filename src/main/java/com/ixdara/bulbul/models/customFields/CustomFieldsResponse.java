/*
 * Holds the CustomField list read from the "data" key of a response, on top of BaseModelArray.
 */
package com.ixdara.bulbul.models.customFields;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomFieldsResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<CustomField> data;

    /**
     * A null list yields a new empty list that is not stored back.
     */
    public ArrayList<CustomField> getData() {
        return data != null ? data : new ArrayList<>();
    }

    public void setData(ArrayList<CustomField> data) {
        this.data = data;
    }
}
