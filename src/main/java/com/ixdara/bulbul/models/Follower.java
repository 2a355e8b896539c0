package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A follower of a deal. The keys are those the follower changes are sent back with.
 */
public class Follower implements Serializable {

    @Expose
    @SerializedName("user_id")
    private String id;

    @Expose
    @SerializedName("user_name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
