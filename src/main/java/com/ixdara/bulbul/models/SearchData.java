/*
 * Carries one search result with deals and contacts kept apart. Each group has a count read from
 * its own JSON key next to its list of matches, so the count comes from the payload and is not
 * computed from the list size.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchData implements Serializable {

    @Expose
    @SerializedName("deals_count")
    private int dealsCount;

    /**
     * Stays null when the payload has no deals_info key, because Gson leaves fields without a
     * matching key at their defaults, so check before iterating.
     */
    @Expose
    @SerializedName("deals_info")
    private ArrayList<SearchedDeal> deals;

    @Expose
    @SerializedName("contact_count")
    private int contactCount;

    @Expose
    @SerializedName("contact_data")
    private ArrayList<SearchedContact> contacts;

    public int getDealsCount() {
        return dealsCount;
    }

    public void setDealsCount(int dealsCount) {
        this.dealsCount = dealsCount;
    }

    public ArrayList<SearchedDeal> getDeals() {
        return deals;
    }

    public void setDeals(ArrayList<SearchedDeal> deals) {
        this.deals = deals;
    }

    public int getContactCount() {
        return contactCount;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    public ArrayList<SearchedContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<SearchedContact> contacts) {
        this.contacts = contacts;
    }
}
