/*
 * Holds the dashboard's activity section: a TaskModel list from "activities" and a separate
 * "activity_count" total.
 */
package com.ixdara.bulbul.models.dashboard;

import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DashboardActivity implements Serializable {
    @Expose
    @SerializedName("activities")
    private ArrayList<TaskModel> activities;
    /**
     * A long read directly from the JSON, not computed from activities.size(), so the two need not
     * match.
     */
    @Expose
    @SerializedName("activity_count")
    private long totalCount;

    /**
     * A null list yields a fresh empty list, and additions to it are not kept.
     */
    public ArrayList<TaskModel> getActivities() {
        return activities != null ? activities : new ArrayList<>();
    }

    public void setActivities(ArrayList<TaskModel> activities) {
        this.activities = activities;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
