package com.ixdara.bulbul.models.journeyTemplate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TemplateData implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("templates")
    private ArrayList<Template> templates;

    public int getCount() {
        return count;
    }

    public ArrayList<Template> getTemplates() {
        return templates == null ? new ArrayList<>() : templates;
    }
}
