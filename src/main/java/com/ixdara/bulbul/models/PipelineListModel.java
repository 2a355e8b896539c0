package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.deal.Pipeline;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hands the pipeline list to PipelinesActivity as one extra.
 */
public class PipelineListModel implements Serializable {

    private ArrayList<Pipeline> pipelines;

    public ArrayList<Pipeline> getPipelines() {
        return pipelines;
    }

    public void setPipelines(ArrayList<Pipeline> pipelines) {
        this.pipelines = pipelines;
    }
}
