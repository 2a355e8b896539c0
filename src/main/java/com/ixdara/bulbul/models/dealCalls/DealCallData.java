/*
 * Gson-mapped pair of a count (JSON "count") and a DealCall list (JSON "data"). The two are set
 * independently, so count need not equal the list size, and getData returns null when "data" is
 * absent.
 */
package com.ixdara.bulbul.models.dealCalls;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DealCallData implements Serializable {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("data")
    private ArrayList<DealCall> data;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public ArrayList<DealCall> getData()
    {
        return data;
    }

    public void setData(ArrayList<DealCall> data)
    {
        this.data = data;
    }
}
