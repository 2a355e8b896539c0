package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.users.UserModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetAllUsersResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<UserModel> data;

    public ArrayList<UserModel> getData() {
        return data;
    }
}
