/*
 * Gson-mapped holder for a single integer read from the allowCall key; it stays 0 when the key is
 * missing.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlivoBalanceResponse implements Serializable {

    @Expose
    @SerializedName("allowCall")
    private int allowCall;

    public int getAllowCall() {
        return allowCall;
    }

    public void setAllowCall(int allowCall) {
        this.allowCall = allowCall;
    }
}
