package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One address of a contact's email list, or one sender alias with its signature.
 */
public class Email implements Serializable {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("signature")
    private String signature;

    @Expose
    @SerializedName("signature_url")
    private String signatureUrl;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }
}
