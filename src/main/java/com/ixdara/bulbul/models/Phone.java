/*
 * Gson-mapped phone number with two readers: one adds a leading plus sign and the other returns
 * the raw stored text.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Phone implements Serializable {

    @Expose
    @SerializedName("phone")
    private String phone;

    public String getPhone() {
        // null and "" pass through unchanged; "12345" becomes "+12345" while "+12345" stays as it
        // is. The field itself is never modified.
        if (phone == null) {
            return null;
        } else if (phone.isEmpty()) {
            return phone;
        } else if (phone.charAt(0) != '+') {
            return "+" + phone;
        } else {
            return phone;
        }
    }

    public String getPhoneValue() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
