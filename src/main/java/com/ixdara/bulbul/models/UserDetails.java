/*
 * Holds a user's contact and company details read from nested JSON. Each getter turns a null field
 * into an empty string, whether the key was missing from the JSON or the value was set to null.
 * Callers therefore never receive null from a getter, though the fields themselves may still be
 * null.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDetails implements Serializable {
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("domain")
    private String domain;

    @Expose
    @SerializedName("company")
    private String company;

    /**
     * Stored apart from phone, so building a full number means joining getPhoneCountryCode() and
     * getPhone(); both give "" when unset.
     */
    @Expose
    @SerializedName("phone_country_code")
    private String phoneCountryCode;

    @Expose
    @SerializedName("business_owner_id")
    private String businessOwnerId;

    public String getCompany() {
        return company == null ? "" : company;
    }

    public void setCompany(String company) {
        this.company = company;
    }


    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getPhoneCountryCode() {
        return phoneCountryCode == null ? "" : phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    /**
     * UserData.getDomain relies on this returning "" rather than null when its own domain field is
     * missing.
     */
    public String getDomain() {
        return domain == null ? "" : domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }


    public String getBusinessOwnerId() {
        return businessOwnerId == null ? "" : businessOwnerId;
    }

    public void setBusinessOwnerId(String businessOwnerId) {
        this.businessOwnerId = businessOwnerId;
    }
}
