/*
 * Gson-mapped sync state with two integer flags and an email address.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GmailSync implements Serializable {

    @Expose
    @SerializedName("is_gmail_synced")
    private int isGmailSynced;

    @Expose
    @SerializedName("email")
    private String email;
    /**
     * The key is "is_calendar_sync", while the other flag uses "is_gmail_synced"; each must match
     * the JSON exactly, and a missing one reads as 0.
     */
    @Expose
    @SerializedName("is_calendar_sync")
    private int isCalendarSync;

    public String getEmail() {
        // Null becomes "" only on read; the field itself stays null, and the setter accepts null.
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getIsCalendarSync() {
        return isCalendarSync;
    }

    public void setIsCalendarSync(int isCalendarSync) {
        this.isCalendarSync = isCalendarSync;
    }

    public int getIsGmailSynced() {
        return isGmailSynced;
    }

    public void setIsGmailSynced(int isGmailSynced) {
        this.isGmailSynced = isGmailSynced;
    }
}
