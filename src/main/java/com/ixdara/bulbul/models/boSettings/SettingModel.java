package com.ixdara.bulbul.models.boSettings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The business owner's name for one module or form field, in the singular ("value") and the
 * plural ("prural"). Both getters return "" for a missing name, since callers chain
 * toLowerCase() and replace() on them.
 */
public class SettingModel implements Serializable {

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("prural")
    private String prural;

    public SettingModel() {
    }

    public String getValue() {
        return value == null ? "" : value;
    }

    public String getPrural() {
        return prural == null ? "" : prural;
    }
}
