/*
 * Gson-mapped settings with five integer switches and two default strings, each bound to a
 * snake_case JSON key. An integer stays 0 and a string stays null when its key is missing. Every
 * getter returns the stored value unchanged, with no defaulting.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BOSettingModel implements Serializable{
    /**
     * These switches are ints, not booleans, so the JSON must send a number; a JSON true or false
     * here makes Gson parsing fail.
     */
    @Expose
    @SerializedName("is_teams_enabled")
    private int teamsEnabled;

    @Expose
    @SerializedName("is_exotel_enabled")
    private int exotelEnabled;
    /**
     * This key and the next end in "_enable", not "_enabled" like the two above. If either side is
     * renamed, the key no longer matches and the field quietly stays 0.
     */
    @Expose
    @SerializedName("is_knowlarity_enable")
    private int knowlarityEnabled;
    @Expose
    @SerializedName("is_whatsapp_enable")
    private int whatsappEnabled;
    /**
     * The field names keep the JSON's snake_case, and the accessors follow it, as in
     * getDefault_country.
     */
    @Expose
    @SerializedName("default_country")
    private String default_country;
    @Expose
    @SerializedName("default_currency")
    private String default_currency;
    @Expose
    @SerializedName("webrtc_enable")
    private int webrtcEnable;

    public void setWebrtcEnable(int webrtcEnable) {
        this.webrtcEnable = webrtcEnable;
    }

    public int getWebrtcEnable() {
        return webrtcEnable;
    }

    public int getExotelEnabled() {
        return exotelEnabled;
    }

    public void setExotelEnabled(int exotelEnabled) {
        this.exotelEnabled = exotelEnabled;
    }

    public int getTeamsEnabled() {
        return teamsEnabled;
    }

    public void setTeamsEnabled(int teamsEnabled) {
        this.teamsEnabled = teamsEnabled;
    }

    public int getKnowlarityEnabled() {
        return knowlarityEnabled;
    }

    public void setKnowlarityEnabled(int knowlarityEnabled) {
        this.knowlarityEnabled = knowlarityEnabled;
    }

    public int getWhatsappEnabled() {
        return whatsappEnabled;
    }

    public void setWhatsappEnabled(int whatsappEnabled) {
        this.whatsappEnabled = whatsappEnabled;
    }

    public String getDefault_country() {
        return default_country;
    }

    public void setDefault_country(String default_country) {
        this.default_country = default_country;
    }

    public String getDefault_currency() {
        return default_currency;
    }

    public void setDefault_currency(String default_currency) {
        this.default_currency = default_currency;
    }
}
