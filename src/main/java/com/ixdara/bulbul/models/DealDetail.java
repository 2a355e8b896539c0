/*
 * Gson-mapped bundle for one deal's detail: the DealData itself plus its followers, pipeline,
 * history, attachments and attachment type names. Fields are filled directly from JSON keys and
 * returned as stored; no getter copies or defaults them.
 */
package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.deal.Pipeline;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DealDetail implements Serializable {


    /**
     * Starts as an empty list, so a response without followers gives an empty list rather than
     * null; dealHistory works the same way.
     */
    @Expose
    @SerializedName("followers")
    private ArrayList<Follower> followers=new ArrayList<>();

    @Expose
    @SerializedName("deal")
    private DealData dealData;

    @Expose
    @SerializedName("pipelines")
    private Pipeline pipeline;

    @Expose
    @SerializedName("deal_history")
    private ArrayList<DealHistory> dealHistory=new ArrayList<>();

    /**
     * Unlike followers and dealHistory, files and attachmentTypeArray have no initial value and
     * are null when their keys are missing.
     */
    @Expose
    @SerializedName("deal_attachment")
    private ArrayList<DealFile> files;

    /**
     * This key is camelCase, unlike the snake_case keys around it, and must match the JSON
     * exactly.
     */
    @Expose
    @SerializedName("attachmentTypeArray")
    private ArrayList<String> attachmentTypeArray;

    public ArrayList<String> getAttachmentTypeArray() {
        return attachmentTypeArray;
    }

    public void setAttachmentTypeArray(ArrayList<String> attachmentTypeArray) {
        this.attachmentTypeArray = attachmentTypeArray;
    }

    public ArrayList<DealFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<DealFile> files) {
        this.files = files;
    }

    public ArrayList<DealHistory> getDealHistory() {
        return dealHistory;
    }

    public void setDealHistory(ArrayList<DealHistory> dealHistory) {
        this.dealHistory = dealHistory;
    }

    public ArrayList<Follower> getFollowers() {
        return followers;
    }

    public void setFollowers(ArrayList<Follower> followers) {
        this.followers = followers;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public DealData getDealData() {
        return dealData;
    }

    public void setDealData(DealData dealData) {
        this.dealData = dealData;
    }
}
