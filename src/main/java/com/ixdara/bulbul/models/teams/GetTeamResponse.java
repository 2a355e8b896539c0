package com.ixdara.bulbul.models.teams;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GetTeamResponse implements Serializable {

    @Expose
    @SerializedName("data")
    private ArrayList<Team> data;

    public ArrayList<Team> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
