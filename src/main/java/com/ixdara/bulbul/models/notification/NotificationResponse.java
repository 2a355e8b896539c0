package com.ixdara.bulbul.models.notification;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NotificationResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<NotificationModel> data;

    public ArrayList<NotificationModel> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
