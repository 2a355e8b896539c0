/*
 * Gson-mapped holder for three version fields read from the keys latest_version, force_update and
 * update_link, and Serializable for Java serialization.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppVersion  implements Serializable{
    /**
     * Parsed as a float, so "2.10" reads as 2.1 and equals 2.1. Absent keys leave the numbers at 0
     * and the link null.
     */
    @Expose
    @SerializedName("latest_version")
    private float latestVersion;
    @Expose
    @SerializedName("force_update")
    private int forceUpdate;

    @Expose
    @SerializedName("update_link")
    private String updateLink;

    public float getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(float latestVersion) {
        this.latestVersion = latestVersion;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }
}
