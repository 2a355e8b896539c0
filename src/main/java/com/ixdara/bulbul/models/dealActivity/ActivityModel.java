/*
 * Gson-mapped activity record with contact, assignment, notification and scheduling fields, each
 * bound by @SerializedName to a JSON key, plus two fields without @Expose (header, showHeader).
 * Instances are Serializable and Comparable: compareTo orders them by activity_date alone, newest
 * first, so a sorted list runs from the latest date to the earliest. Only address, dealName and
 * activityNotes are normalized on read; every other getter returns the stored value.
 */
package com.ixdara.bulbul.models.dealActivity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActivityModel implements Serializable, Comparable<ActivityModel> {

    @Expose
    @SerializedName("activity_label")
    private int activityLabel;

    @Expose
    @SerializedName("contact_phone")
    private String contactPhone;

    @Expose
    @SerializedName("contact_email")
    private String contactEmail;

    @Expose
    @SerializedName("contact_id")
    private String contactId;

    @Expose
    @SerializedName("activity_status")
    private int activityStatus;

    @Expose
    @SerializedName("assign_to")
    private String assignTo;

    @Expose
    @SerializedName("calender_event_id")
    private String calenderEventId;

    @Expose
    @SerializedName("notification_time_set")
    private long notificationTimeSet;

    @Expose
    @SerializedName("notification_type")
    private int notificationType;

    @Expose
    @SerializedName("notification_sent")
    private int notificationSent;

    @Expose
    @SerializedName("activity_address")
    private String address;

    @Expose
    @SerializedName("deal_name")
    private String dealName;

    private String header;

    private boolean showHeader;

    /**
     * Returns an empty string when the JSON had no activity_address; getDealName and
     * getActivityNotes do the same, while the contact, assignee, title and type getters can return
     * null.
     */
    public String getAddress()
    {
        return address == null ? "" : address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getDealName()
    {
        return dealName == null ? "" : dealName;
    }

    public void setDealName(String dealName)
    {
        this.dealName = dealName;
    }

    public int getNotificationSent()
    {
        return notificationSent;
    }

    public void setNotificationSent(int notificationSent)
    {
        this.notificationSent = notificationSent;
    }

    public int getNotificationType()
    {
        return notificationType;
    }

    public void setNotificationType(int notificationType)
    {
        this.notificationType = notificationType;
    }

    public long getNotificationTimeSet()
    {
        return notificationTimeSet;
    }

    public void setNotificationTimeSet(long notificationTimeSet)
    {
        this.notificationTimeSet = notificationTimeSet;
    }

    public String getCalenderEventId()
    {
        return calenderEventId;
    }

    public void setCalenderEventId(String calenderEventId)
    {
        this.calenderEventId = calenderEventId;
    }

    public String getAssignTo()
    {
        return assignTo;
    }

    public void setAssignTo(String assignTo)
    {
        this.assignTo = assignTo;
    }

    public int getActivityStatus()
    {
        return activityStatus;
    }

    public void setActivityStatus(int activityStatus)
    {
        this.activityStatus = activityStatus;
    }

    public String getContactId()
    {
        return contactId;
    }

    public void setContactId(String contactId)
    {
        this.contactId = contactId;
    }

    public String getContactEmail()
    {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail)
    {
        this.contactEmail = contactEmail;
    }

    public String getContactPhone()
    {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone)
    {
        this.contactPhone = contactPhone;
    }

    public int getActivityLabel()
    {
        return activityLabel;
    }

    public void setActivityLabel(int activityLabel)
    {
        this.activityLabel = activityLabel;
    }

    public boolean isShowHeader()
    {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader)
    {
        this.showHeader = showHeader;
    }

    public String getHeader()
    {
        return header;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    /**
     * Fields declared between methods are mapped the same way as those above, because Gson binds
     * by annotation and field, not by position in the class.
     */
    @Expose
    @SerializedName("activity_id")
    private int activityId;

    public int getActivityId()
    {
        return activityId;
    }

    public void setActivityId(int activityId)
    {
        this.activityId = activityId;
    }

    @Expose
    @SerializedName("assign_to_name")
    private String assignToName;

    public String getAssignToName()
    {
        return assignToName;
    }

    public void setAssignToName(String assignToName)
    {
        this.assignToName = assignToName;
    }

    @Expose
    @SerializedName("deal_id")
    private int dealId;

    public int getDealId()
    {
        return dealId;
    }

    public void setDealId(int dealId)
    {
        this.dealId = dealId;
    }

    @Expose
    @SerializedName("activity_title")
    private String activityTitle;

    @Expose
    @SerializedName("activity_notes")
    private String activityNotes;

    /**
     * activity_date and activity_time arrive as separate long values. Only date takes part in
     * compareTo, so two activities on the same date but at different times compare as equal.
     */
    @Expose
    @SerializedName("activity_date")
    private long date;

    @Expose
    @SerializedName("activity_time")
    private long time;

    @Expose
    @SerializedName("activity_type")
    private String activityType;

    public String getActivityTitle()
    {
        return activityTitle;
    }

    public void setActivityTitle(String activityTitle)
    {
        this.activityTitle = activityTitle;
    }

    public String getActivityNotes()
    {
        return activityNotes == null ? "" : activityNotes;
    }

    public void setActivityNotes(String activityNotes)
    {
        this.activityNotes = activityNotes;
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public String getActivityType()
    {
        return activityType;
    }

    public void setActivityType(String activityType)
    {
        this.activityType = activityType;
    }

    // Newest date first
    @Override
    public int compareTo(ActivityModel activityModel)
    {
        // The arguments are swapped from the usual Long.compare(date, other.date): with this.date
        // 200 and the other 100, it returns -1, so this activity sorts first. Equal dates give 0
        // whatever the other fields hold, and Collections.sort, being stable, then keeps their
        // incoming order.
        return Long.compare(activityModel.getDate(), date);
    }
}
