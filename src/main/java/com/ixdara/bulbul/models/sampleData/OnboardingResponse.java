package com.ixdara.bulbul.models.sampleData;

import com.ixdara.bulbul.models.deal.Pipeline;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OnboardingResponse implements Serializable {

    @Expose
    @SerializedName("sample_data")
    private SampleDataResponse sampleData;

    @Expose
    @SerializedName("pipelines")
    private ArrayList<Pipeline> pipelines;

    public SampleDataResponse getSampleData() {
        return sampleData;
    }

    public ArrayList<Pipeline> getPipelines() {
        return pipelines == null ? new ArrayList<>() : pipelines;
    }
}
