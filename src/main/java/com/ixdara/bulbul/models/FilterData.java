package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterData implements Serializable {

    @Expose
    @SerializedName("filters")
    private ArrayList<Filter> filters;

    public ArrayList<Filter> getFilters() {
        return filters == null ? new ArrayList<>() : filters;
    }
}
