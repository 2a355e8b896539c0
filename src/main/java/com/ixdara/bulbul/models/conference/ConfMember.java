package com.ixdara.bulbul.models.conference;

import java.io.Serializable;

/**
 * A number added to the running conference call, kept on the device only.
 */
public class ConfMember implements Serializable {

    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
