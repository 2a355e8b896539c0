package com.ixdara.bulbul.models.dealActivity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivityData implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("data")
    private ArrayList<ActivityModel> data;

    public int getCount() {
        return count;
    }

    public ArrayList<ActivityModel> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
