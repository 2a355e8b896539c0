package com.ixdara.bulbul.models.journeyTemplate;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JourneyData extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<Journey> data;

    public ArrayList<Journey> getData() {
        return data;
    }
}
