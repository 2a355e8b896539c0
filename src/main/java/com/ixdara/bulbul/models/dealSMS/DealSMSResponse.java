/*
 * Gson-mapped response extending BaseModelArray with a DealSMS list under "data"; when none was
 * set, getData returns a new empty list that is not stored, so additions to it are lost.
 */
package com.ixdara.bulbul.models.dealSMS;

import com.ixdara.bulbul.models.BaseModelArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DealSMSResponse extends BaseModelArray {

    public ArrayList<DealSMS> getData()
    {
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(ArrayList<DealSMS> data)
    {
        this.data = data;
    }

    @Expose
    @SerializedName("data")
    private ArrayList<DealSMS> data;


}
