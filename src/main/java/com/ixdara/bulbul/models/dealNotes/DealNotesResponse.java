package com.ixdara.bulbul.models.dealNotes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DealNotesResponse implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("data")
    private ArrayList<DealNote> data;

    public int getCount() {
        return count;
    }

    public ArrayList<DealNote> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
