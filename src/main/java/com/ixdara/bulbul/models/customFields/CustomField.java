/*
 * Describes one custom field as Gson maps it from JSON. It holds the field's label and display
 * name, a data type id, several int settings, a default value, option values and the field's
 * current value. The getters for display name, default value, option values and current value turn
 * null into "". The label, the description and getRealCustomValue return what was stored, null
 * included. The settings stay ints exactly as received: nothing here converts them to booleans or
 * checks the value against the data type.
 */
package com.ixdara.bulbul.models.customFields;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomField implements Serializable {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("entity_id")
    private int entity_id;
    @Expose
    @SerializedName("custom_field_label")
    private String custom_field_label;
    @Expose
    @SerializedName("data_type_id")
    private int data_type_id;
    @Expose
    @SerializedName("display_name")
    private String display_name;
    @Expose
    @SerializedName("is_editable")
    private int is_editable;
    @Expose
    @SerializedName("is_hidden")
    private int is_hidden;
    @Expose
    @SerializedName("app_side")
    private int app_side;
    @Expose
    @SerializedName("is_required")
    private int is_required;
    @Expose
    @SerializedName("default_value")
    private String default_value;
    /**
     * Kept as one raw string; this class does no parsing of it.
     */
    @Expose
    @SerializedName("option_values")
    private String option_values;
    @Expose
    @SerializedName("description")
    private String description;
    @SerializedName("visible_in_add_module")
    @Expose
    private int visible_in_add_module;
    /**
     * The field's value, read through two getters that differ only in how they handle null.
     */
    @SerializedName("custom_field_value")
    @Expose
    private String custom_field_value;

    private String realCustomValue;

    /**
     * Returns custom_field_value itself, not realCustomValue, and keeps null. This lets a caller
     * tell an absent value (null) from an empty one ("").
     */
    public String getRealCustomValue() {
        return custom_field_value;
    }

    /**
     * Null becomes "", so an absent value and an empty string look the same here.
     */
    public String getCustom_field_value() {
        return custom_field_value != null ? custom_field_value : "";
    }

    public void setCustom_field_value(String custom_field_value) {
        this.custom_field_value = custom_field_value;
    }

    public int getVisible_in_add_module() {
        return visible_in_add_module;
    }

    public void setVisible_in_add_module(int visible_in_add_module) {
        this.visible_in_add_module = visible_in_add_module;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(int entity_id) {
        this.entity_id = entity_id;
    }

    /**
     * Returned as stored and possibly null, unlike getDisplay_name, which falls back to "".
     */
    public String getCustom_field_label() {
        return custom_field_label;
    }

    public void setCustom_field_label(String custom_field_label) {
        this.custom_field_label = custom_field_label;
    }

    public int getData_type_id() {
        return data_type_id;
    }

    public void setData_type_id(int data_type_id) {
        this.data_type_id = data_type_id;
    }

    public String getDisplay_name() {
        return display_name != null ? display_name : "";
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public int getIs_editable() {
        return is_editable;
    }

    public void setIs_editable(int is_editable) {
        this.is_editable = is_editable;
    }

    public int getIs_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(int is_hidden) {
        this.is_hidden = is_hidden;
    }

    public int getApp_side() {
        return app_side;
    }

    public void setApp_side(int app_side) {
        this.app_side = app_side;
    }

    public int getIs_required() {
        return is_required;
    }

    public void setIs_required(int is_required) {
        this.is_required = is_required;
    }

    /**
     * Null becomes "", so a field without a default reads as an empty default.
     */
    public String getDefault_value() {
        return default_value != null ? default_value : "";
    }

    public void setDefault_value(String default_value) {
        this.default_value = default_value;
    }

    public String getOption_values() {
        return option_values != null ? option_values : "";
    }

    public void setOption_values(String option_values) {
        this.option_values = option_values;
    }

    /**
     * May return null, since there is no fallback.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
