package com.ixdara.bulbul.models.journeyTemplate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An email sequence; its id is sent back as sequence_id.
 */
public class Journey implements Serializable {

    @Expose
    @SerializedName("sequence_id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
