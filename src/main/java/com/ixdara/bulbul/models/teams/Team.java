package com.ixdara.bulbul.models.teams;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Team implements Serializable {

    @Expose
    @SerializedName("team_id")
    private int teamId;

    @Expose
    @SerializedName("team_name")
    private String name;

    public int getTeamId() {
        return teamId;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
