package com.ixdara.bulbul.models.users;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserResponse implements Serializable {

    @Expose
    @SerializedName("users")
    private ArrayList<UserModel> userModels;

    public ArrayList<UserModel> getUserModels() {
        return userModels == null ? new ArrayList<>() : userModels;
    }
}
