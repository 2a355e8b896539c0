package com.ixdara.bulbul.models.getTasks;

import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.dealActivity.ActivityModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * An activity in the task lists and the dashboard: the activity object of ActivityModel, read by
 * those screens under shorter accessor names, with its contacts. checked and definition are kept
 * on the device only.
 */
public class TaskModel extends ActivityModel {

    @Expose
    @SerializedName("contacts")
    private ArrayList<ContactModel> contacts;

    /**
     * Text the server appends to the title in the lists.
     */
    @Expose
    @SerializedName("post_fix")
    private String postFix;

    private boolean checked;

    private boolean definition;

    public TaskModel() {
    }

    public int getLabel() {
        return getActivityLabel();
    }

    public void setLabel(int label) {
        setActivityLabel(label);
    }

    public String getTitle() {
        return getActivityTitle();
    }

    public void setTitle(String title) {
        setActivityTitle(title);
    }

    public String getNotes() {
        return getActivityNotes();
    }

    public int getStatus() {
        return getActivityStatus();
    }

    public String getAssign_to() {
        return getAssignTo() == null ? "" : getAssignTo();
    }

    public ArrayList<ContactModel> getContacts() {
        return contacts;
    }

    public String getPostFix() {
        return postFix == null ? "" : postFix;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDefinition() {
        return definition;
    }

    public void setDefinition(boolean definition) {
        this.definition = definition;
    }
}
