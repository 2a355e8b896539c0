/*
 * Carries the DataTypeCustomField list read from the "data_types" key of a response.
 */
package com.ixdara.bulbul.models.customFields;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DataTypeCustomFieldResponse  implements Serializable{

    @Expose
    @SerializedName("data_types")
    private ArrayList<DataTypeCustomField> dataTypes;

    /**
     * Returns the field as stored, so it is null when neither the JSON nor a setter provided a
     * list.
     */
    public ArrayList<DataTypeCustomField> getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(ArrayList<DataTypeCustomField> dataTypes) {
        this.dataTypes = dataTypes;
    }
}
