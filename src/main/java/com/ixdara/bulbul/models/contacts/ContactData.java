/*
 * Wraps a page of contacts: the "contact_data" array of ContactModel entries plus the
 * "total_count" figure from the same JSON object.
 */
package com.ixdara.bulbul.models.contacts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactData implements Serializable {
    /**
     * Taken as sent in the JSON and never recomputed from data.size().
     */
    @Expose
    @SerializedName("total_count")
    private int count;
    @Expose
    @SerializedName("contact_data")
    private ArrayList<ContactModel> data;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A null list yields a fresh empty list that is not stored back, so additions to it are lost.
     */
    public ArrayList<ContactModel> getData() {
        return data != null ? data : new ArrayList<>();
    }

    public void setData(ArrayList<ContactModel> data) {
        this.data = data;
    }
}
