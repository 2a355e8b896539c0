package com.ixdara.bulbul.models.sampleData;

import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Phone;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SampleContactData implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private ArrayList<Email> email;

    @Expose
    @SerializedName("phone")
    private ArrayList<Phone> phone;

    public String getName() {
        return name;
    }

    public ArrayList<Email> getEmail() {
        return email == null ? new ArrayList<>() : email;
    }

    public ArrayList<Phone> getPhone() {
        return phone == null ? new ArrayList<>() : phone;
    }
}
