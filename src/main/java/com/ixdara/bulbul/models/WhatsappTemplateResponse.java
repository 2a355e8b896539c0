/*
 * Wraps the list of WhatsappTemplate entries found under the data key, beside whatever
 * BaseModelArray reads from the same response. The list stays null if the key is absent.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WhatsappTemplateResponse extends BaseModelArray {
    @Expose
    @SerializedName("data")
    private ArrayList<WhatsappTemplate> data;

    public ArrayList<WhatsappTemplate> getData() {
        return data;
    }

    public void setData(ArrayList<WhatsappTemplate> data) {
        this.data = data;
    }
}
