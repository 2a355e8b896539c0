/*
 * Gson-mapped response extending BaseModelArray with a Tag list under "data"; when that list is
 * null, getData returns a fresh empty ArrayList that is not kept, so items added to it are
 * discarded.
 */
package com.ixdara.bulbul.models.getalltagresponse;

import com.ixdara.bulbul.models.BaseModelArray;
import com.ixdara.bulbul.models.Tag;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetAllTagResponse extends BaseModelArray {

    @Expose
    @SerializedName("data")
    private ArrayList<Tag> data;

    public ArrayList<Tag> getData()
    {
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(ArrayList<Tag> data)
    {
        this.data = data;
    }
}
