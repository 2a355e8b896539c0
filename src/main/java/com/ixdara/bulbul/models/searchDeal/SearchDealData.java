/*
 * Gson-mapped search result that keeps matched deals and matched contacts in two lists, both using
 * SearchDealContact as the element type.
 */
package com.ixdara.bulbul.models.searchDeal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchDealData implements Serializable {

    @Expose
    @SerializedName("deals")
    private ArrayList<SearchDealContact> deals;

    @Expose
    @SerializedName("contacts")
    private ArrayList<SearchDealContact> contacts;

    /**
     * Returns the stored list itself, or null when the JSON had no "deals" key, so callers that
     * change it change this object.
     */
    public ArrayList<SearchDealContact> getDeals() {
        return deals;
    }

    public void setDeals(ArrayList<SearchDealContact> deals) {
        this.deals = deals;
    }

    public ArrayList<SearchDealContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<SearchDealContact> contacts) {
        this.contacts = contacts;
    }

}
