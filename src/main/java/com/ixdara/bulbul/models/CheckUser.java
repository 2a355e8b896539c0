/*
 * Gson-mapped pair of integer flags read from is_bulbul_user and is_email_exists; a missing key
 * leaves its flag at 0.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckUser implements Serializable {
    @Expose
    @SerializedName("is_bulbul_user")
    private int is_bulbul_user;

    public int getIs_email_exists() {
        return is_email_exists;
    }

    public void setIs_email_exists(int is_email_exists) {
        this.is_email_exists = is_email_exists;
    }

    @Expose
    @SerializedName("is_email_exists")
    private int is_email_exists;

    public int getIs_bulbul_user() {
        return is_bulbul_user;
    }

    public void setIs_bulbul_user(int is_bulbul_user) {
        this.is_bulbul_user = is_bulbul_user;
    }
}
