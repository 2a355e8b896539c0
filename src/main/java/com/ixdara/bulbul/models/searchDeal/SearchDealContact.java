package com.ixdara.bulbul.models.searchDeal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A deal or a contact found by the deal search. type holds the module label the screen sets.
 */
public class SearchDealContact implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("deal_id")
    private int dealId;

    @Expose
    @SerializedName("contact_id")
    private String contactId;

    private String type;

    public String getName() {
        return name;
    }

    public int getDealId() {
        return dealId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
