/*
 * Builds an ActivityModel from an AllModel or from a TaskModel by copying values field by field,
 * through a lazily created shared instance. The class keeps no state besides that instance, so
 * calls through it cannot affect one another. Each call returns a fresh ActivityModel, and neither
 * source object is changed.
 */
package com.ixdara.bulbul.utility;

import com.ixdara.bulbul.models.AllModel;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.ixdara.bulbul.models.getTasks.TaskModel;


public class ModelConverter {

    private static ModelConverter mInstance;

    public static ModelConverter getInstance() {
        if (mInstance == null) {
            mInstance = new ModelConverter();
        }

        return mInstance;
    }

    /**
     * Copies every activity, contact, notification and assignment field shown below. A null
     * allModel throws NullPointerException at the first getter.
     */
    public ActivityModel getActivityFromAllTab(AllModel allModel) {
        ActivityModel activityModel = new ActivityModel();
        activityModel.setActivityId(allModel.getActivityId());
        activityModel.setActivityLabel(allModel.getActivityLabel());
        activityModel.setActivityTitle(allModel.getActivityTitle());
        activityModel.setActivityNotes(allModel.getActivityNotes());
        activityModel.setActivityStatus(allModel.getActivityStatus());
        // The activity's date is taken from AllModel's sorted date, not from some other date
        // field.
        activityModel.setDate(allModel.getSortedDate());
        activityModel.setContactEmail(allModel.getContactEmail());
        activityModel.setContactPhone(allModel.getContactPhone());
        activityModel.setAssignToName(allModel.getAssignToName());
        activityModel.setAssignTo(allModel.getAssignTo());
        activityModel.setCalenderEventId(allModel.getCalenderEventId());
        activityModel.setNotificationSent(allModel.getNotificationSent());
        activityModel.setNotificationType(allModel.getNotificationType());
        activityModel.setNotificationTimeSet(allModel.getNotificationTimeSet());
        activityModel.setAddress(allModel.getAddress());
        activityModel.setActivityType(allModel.getActivityType());
        activityModel.setAddress(allModel.getAddress());
        return activityModel;
    }

    /**
     * Copies fewer fields than the AllModel mapping: status, contact email and phone, calendar
     * event id and activity type are not set. They keep whatever values a new ActivityModel starts
     * with.
     */
    public ActivityModel getActivityFromDashboard(TaskModel taskModel) {
        ActivityModel activityModel = new ActivityModel();
        activityModel.setActivityId(taskModel.getActivityId());
        activityModel.setActivityLabel(taskModel.getLabel());
        activityModel.setActivityTitle(taskModel.getTitle());
        activityModel.setActivityNotes(taskModel.getNotes());
        activityModel.setDate(taskModel.getDate());
        activityModel.setAssignToName(taskModel.getAssignToName());
        // TaskModel exposes the assignee id through getAssign_to, which feeds setAssignTo.
        activityModel.setAssignTo(taskModel.getAssign_to());
        activityModel.setNotificationSent(taskModel.getNotificationSent());
        activityModel.setNotificationType(taskModel.getNotificationType());
        activityModel.setNotificationTimeSet(taskModel.getNotificationTimeSet());
        activityModel.setAddress(taskModel.getAddress());
        return activityModel;
    }
}
