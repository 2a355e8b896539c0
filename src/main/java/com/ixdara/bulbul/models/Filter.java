/*
 * Gson-mapped description of one filter: its key, display name, id, type, flags and the Generic
 * entries it offers, plus a list of entries checked by default. It also holds selection state that
 * has no @Expose annotation: a selected count, a team flag, an enabled switch and a text value. A
 * Gson instance that excludes fields without @Expose neither reads nor writes those fields, so
 * they keep their initial values.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Filter implements Serializable {

    @Expose
    @SerializedName("filter_key")
    private String filterKey;

    @Expose
    @SerializedName("display_name")
    private String name;
    /**
     * The keys here are "filer_id" and "filer_type" as written, and must match the JSON exactly
     * for Gson to fill these fields.
     */
    @Expose
    @SerializedName("filer_id")
    private int filterId;
    @Expose
    @SerializedName("filer_type")
    private String filterType;

    @Expose
    @SerializedName("is_active")
    private int isActive;
    @Expose
    @SerializedName("isSearchEnable")
    private int isSearchEnable;

    @Expose
    @SerializedName("selection_type")
    private int selectionType;
    private int selectedCount;

    public boolean isTeamSelected() {
        return teamSelected;
    }

    public void setTeamSelected(boolean teamSelected) {
        this.teamSelected = teamSelected;
    }

    private boolean teamSelected;

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    /**
     * Initialised to an empty list, so a missing defaultCheck key yields an empty list; data, by
     * contrast, is null when absent.
     */
    @Expose
    @SerializedName("defaultCheck")
    private ArrayList<Generic> defaultCheck = new ArrayList<>();

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public int getIsSearchEnable() {
        return isSearchEnable;
    }

    public void setIsSearchEnable(int isSearchEnable) {
        this.isSearchEnable = isSearchEnable;
    }

    public int getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }

    public ArrayList<Generic> getDefaultCheck() {
        return defaultCheck;
    }

    public void setDefaultCheck(ArrayList<Generic> defaultCheck) {
        this.defaultCheck = defaultCheck;
    }

    /**
     * count is parsed from JSON, while selectedCount is only set through its setter; nothing here
     * links the two.
     */
    @Expose
    @SerializedName("count")
    private int count;
    private boolean enabled = true;


    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Expose
    @SerializedName("data")
    private ArrayList<Generic> data;


    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * Uses the same field as getIsActive and setIsActive, so both pairs read and write isActive,
     * and both return an int.
     */
    public int isActive() {
        return isActive;
    }

    public void setActive(int active) {
        isActive = active;
    }

    public ArrayList<Generic> getData() {
        return data;
    }

    public void setData(ArrayList<Generic> data) {
        this.data = data;
    }
}
