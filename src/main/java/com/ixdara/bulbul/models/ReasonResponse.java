package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReasonResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<Reason> data;

    public ArrayList<Reason> getData() {
        return data;
    }
}
