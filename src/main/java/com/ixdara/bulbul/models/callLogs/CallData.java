package com.ixdara.bulbul.models.callLogs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CallData implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("call_logs")
    private ArrayList<CallLog> callLogs;

    public int getCount() {
        return count;
    }

    public ArrayList<CallLog> getCallLogs() {
        return callLogs == null ? new ArrayList<>() : callLogs;
    }
}
