/*
 * Wraps the list of searched users found under the JSON key data, in addition to whatever the
 * BaseModelArray parent reads from the same response.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchUserArray extends BaseModelArray {
    @Expose
    @SerializedName("data")
    private ArrayList<SearchedUser> data;

    public ArrayList<SearchedUser> getData() {
        return data;
    }

    public void setData(ArrayList<SearchedUser> data) {
        this.data = data;
    }
}
