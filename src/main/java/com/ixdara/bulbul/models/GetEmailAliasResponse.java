/*
 * Response wrapper holding an Email list under "data" beside the inherited status and message;
 * getData returns null when the key is absent.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GetEmailAliasResponse extends BaseModelArray implements Serializable {

    @Expose
    @SerializedName("data")
    private ArrayList<Email> data;

    public ArrayList<Email> getData() {
        return data;
    }

    public void setData(
            ArrayList<Email> data) {
        this.data = data;
    }
}
