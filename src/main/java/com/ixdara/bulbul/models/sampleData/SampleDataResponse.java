/*
 * Gson-mapped response that carries one sample deal, one sample activity and one sample contact,
 * each read from its own JSON key; each getter returns null when its key was absent from the JSON.
 */
package com.ixdara.bulbul.models.sampleData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SampleDataResponse implements Serializable {

    @Expose
    @SerializedName("new_deal")
    private SampleDealData dealData;

    /**
     * Read from the "new_task" key, although the field and its type use the word activity.
     */
    @Expose
    @SerializedName("new_task")
    private SampleActivityData activityData;

    @Expose
    @SerializedName("new_contact")
    private SampleContactData contactData;

    public SampleDealData getDealData() {
        return dealData;
    }

    public void setDealData(SampleDealData dealData) {
        this.dealData = dealData;
    }

    public SampleActivityData getActivityData() {
        return activityData;
    }

    public void setActivityData(SampleActivityData activityData) {
        this.activityData = activityData;
    }

    public SampleContactData getContactData() {
        return contactData;
    }

    public void setContactData(SampleContactData contactData) {
        this.contactData = contactData;
    }

}
