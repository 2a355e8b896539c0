/*
 * Holds a user record parsed from JSON, extending UserModel with a role, nested UserDetails, an
 * access token, calling-account fields and a list of BOSettingModel entries. Several getters turn
 * a null string into an empty one so callers can use the value directly. getDomain falls back from
 * the top-level domain to the one inside userDetails. newSignup is the only field in this class
 * with no JSON mapping and is set only in code.
 */
package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.users.UserModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserData extends UserModel implements Serializable {

    @Expose
    @SerializedName("role")
    private int role;

    @Expose
    @SerializedName("user_details")
    private UserDetails userDetails;

    @Expose
    @SerializedName("domain")
    private String domain;

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    /**
     * Starts as an empty string, but a JSON null or setPlivoUsername(null) can still make it null,
     * which is why getPlivoUsername repeats the null check.
     */
    @Expose
    @SerializedName("plivo_username")
    private String plivoUsername = "";

    @Expose
    @SerializedName("jungle_auth_id")
    private String jungleAuthId;

    @Expose
    @SerializedName("plivo_phone_number")
    private String plivoPhoneNumber;

    @Expose
    @SerializedName("mailSynced")
    private int mailSynced;

    @Expose
    @SerializedName("is_recording_permitted")
    private int recordCall;


    @Expose
    @SerializedName("unseen_count")
    private int unseenCount;

    @Expose
    @SerializedName("bo_setting")
    private ArrayList<BOSettingModel> boSettings;
    private boolean newSignup;

    public boolean isNewSignup() {
        return newSignup;
    }

    public void setNewSignup(boolean newSignup) {
        this.newSignup = newSignup;
    }

    public ArrayList<BOSettingModel> getBoSettings() {
        return boSettings;
    }

    public void setBoSettings(ArrayList<BOSettingModel> boSettings) {
        this.boSettings = boSettings;
    }

    /**
     * Only the exact value 1 counts as permitted: 1 gives true, while 0, 2 or a missing key (left
     * at 0) all give false.
     */
    public boolean isRecordCall() {
        return recordCall == 1;
    }

    public void setRecordCall(int recordCall) {
        this.recordCall = recordCall;
    }

    public int getUnseenCount() {
        return unseenCount;
    }

    public void setUnseenCount(int unseenCount) {
        this.unseenCount = unseenCount;
    }

    public String getPlivoPhoneNumber() {
        return plivoPhoneNumber == null ? "" : plivoPhoneNumber;
    }

    public void setPlivoPhoneNumber(String plivoPhoneNumber) {
        this.plivoPhoneNumber = plivoPhoneNumber;
    }

    public int getMailSynced() {
        return mailSynced;
    }

    public void setMailSynced(int mailSynced) {
        this.mailSynced = mailSynced;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public String getDomain() {
        // A null top-level domain falls back to userDetails.getDomain(), which itself turns null
        // into an empty string. This path needs userDetails to be non-null, or the call throws
        // NullPointerException.
        return domain == null ? userDetails.getDomain() : domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getAccessToken() {
        // Returns an empty string instead of null, so callers can concatenate or compare the token
        // without a null check.
        return accessToken == null ? "" : accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getJungleAuthId() {
        return jungleAuthId;
    }

    public void setJungleAuthId(String jungleAuthId) {
        this.jungleAuthId = jungleAuthId;
    }

    public String getPlivoUsername() {
        return plivoUsername == null ? "" : plivoUsername;
    }

    public void setPlivoUsername(String plivoUsername) {
        this.plivoUsername = plivoUsername;
    }
}
