/*
 * Gson-mapped task summary made of two long counters and a TaskModel list, each read and written
 * as stored with no defaults, so getActivities returns null when "activities" is absent.
 */
package com.ixdara.bulbul.models.getTasks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskData implements Serializable {

    @Expose
    @SerializedName("overdue_count")
    private long overdueCount;

    /**
     * Bound to activity_count rather than count. Both counters are plain values from the JSON and
     * are not derived from the activities list, so they can disagree with its size.
     */
    @Expose
    @SerializedName("activity_count")
    private long count;

    @Expose
    @SerializedName("activities")
    private ArrayList<TaskModel> activities;

    public long getOverdueCount()
    {
        return overdueCount;
    }

    public void setOverdueCount(long overdueCount)
    {
        this.overdueCount = overdueCount;
    }

    public long getCount()
    {
        return count;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public ArrayList<TaskModel> getActivities()
    {
        return activities;
    }

    public void setActivities(ArrayList<TaskModel> activities)
    {
        this.activities = activities;
    }
}
