package com.ixdara.bulbul.models.deal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Pipeline implements Serializable {

    @Expose
    @SerializedName("pipeline_id")
    private String pipelineId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("stages")
    private ArrayList<Stage> stages;

    private boolean selected;

    public String getPipelineId() {
        return pipelineId;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public ArrayList<Stage> getStages() {
        return stages == null ? new ArrayList<>() : stages;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The same pipeline id as getPipelineId.
     */
    public String getId() {
        return pipelineId;
    }
}
