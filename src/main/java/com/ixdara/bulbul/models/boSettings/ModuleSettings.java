/*
 * Maps per-module and per-field customization entries, each held as a SettingModel under its JSON
 * key. The entries cover whole modules (deal, contact, activity, organization, pipeline), deal and
 * contact fields, activity tabs and fields, and organization fields. Most getters return the
 * stored value, which is null when its key was absent from the JSON. getDeal, getContact and
 * getActivity instead build a new SettingModel on each call when their field is null, and that
 * default is never stored back.
 */
package com.ixdara.bulbul.models.boSettings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ModuleSettings implements Serializable {

    /**
     * Field-level entries start here. Each stays null when its key is missing from the JSON, and
     * its getter returns that null as is.
     */
    @Expose
    @SerializedName("stage")
    private SettingModel stage;

    @Expose
    @SerializedName("contact_address")
    private SettingModel contactAddress;

    @Expose
    @SerializedName("deal_title")
    private SettingModel dealTitle;

    @Expose
    @SerializedName("deal_est_worth")
    private SettingModel dealEstWorth;

    @Expose
    @SerializedName("deal_tags")
    private SettingModel dealTags;

    @Expose
    @SerializedName("deal_followers")
    private SettingModel dealFollowers;

    /**
     * Gson matches the JSON key exactly, including its capital D, so a key spelled any other way
     * leaves this field null.
     */
    @Expose
    @SerializedName("deal_expt_Ddate_ofcloser")
    private SettingModel dealExptDdateOfCloser;

    @Expose
    @SerializedName("deal_notes")
    private SettingModel dealNotes;

    @Expose
    @SerializedName("deal_file")
    private SettingModel dealFile;

    /**
     * Contact field entries. Only contactName, contactEmail and contactPhone sit here;
     * contactAddress is declared earlier beside stage.
     */
    @Expose
    @SerializedName("contact_name")
    private SettingModel contactName;


    @Expose
    @SerializedName("contact_email")
    private SettingModel contactEmail;

    @Expose
    @SerializedName("contact_phone")
    private SettingModel contactPhone;


    /**
     * Module-level entries. deal, contact and activity get default objects from their getters when
     * null, but organization and pipeline do not, so callers of getOrganization and getPipeline
     * must handle null.
     */
    @Expose
    @SerializedName("deal")
    private SettingModel deal;

    @Expose
    @SerializedName("contact")
    private SettingModel contact;

    @Expose
    @SerializedName("activity")
    private SettingModel activity;

    @Expose
    @SerializedName("organization")
    private SettingModel organization;

    @Expose
    @SerializedName("pipeline")
    private SettingModel pipeline;

    /**
     * The field is named task but reads the activity_tab_task key, grouping it with the other
     * activity tab entries below; getTask is its accessor.
     */
    @Expose
    @SerializedName("activity_tab_task")
    private SettingModel task;

    @Expose
    @SerializedName("activity_tab_call")
    private SettingModel activityTabCall;

    @Expose
    @SerializedName("activity_tab_meeting")
    private SettingModel activityTabMeeting;

    @Expose
    @SerializedName("activity_tab_email")
    private SettingModel activityTabEmail;


    /**
     * Activity field entries; their getters return them without a null fallback.
     */
    @Expose
    @SerializedName("activity_notification")
    private SettingModel activityNotification;

    @Expose
    @SerializedName("activity_date")
    private SettingModel activityDate;

    @Expose
    @SerializedName("activity_title")
    private SettingModel activityTitle;

    @Expose
    @SerializedName("activity_notes")
    private SettingModel activity_notes;

    /**
     * Organization field entries use underscore names in Java as well as in JSON, so their
     * accessors are getOrganization_name and similar rather than camel case.
     */
    @Expose
    @SerializedName("organization_name")
    private SettingModel organization_name;

    @Expose
    @SerializedName("organization_address")
    private SettingModel organization_address;

    @Expose
    @SerializedName("organization_city")
    private SettingModel organization_city;

    @Expose
    @SerializedName("organization_country")
    private SettingModel organization_country;

    public SettingModel getStage() {
        return stage;
    }

    public void setStage(SettingModel stage) {
        this.stage = stage;
    }

    public SettingModel getContactAddress() {
        return contactAddress;
    }

    public void setContactAddress(SettingModel contactAddress) {
        this.contactAddress = contactAddress;
    }

    public SettingModel getDealTitle() {
        return dealTitle;
    }

    public void setDealTitle(SettingModel dealTitle) {
        this.dealTitle = dealTitle;
    }

    public SettingModel getDealEstWorth() {
        return dealEstWorth;
    }

    public void setDealEstWorth(SettingModel dealEstWorth) {
        this.dealEstWorth = dealEstWorth;
    }

    public SettingModel getDealTags() {
        return dealTags;
    }

    public void setDealTags(SettingModel dealTags) {
        this.dealTags = dealTags;
    }

    public SettingModel getDealFollowers() {
        return dealFollowers;
    }

    public void setDealFollowers(SettingModel dealFollowers) {
        this.dealFollowers = dealFollowers;
    }

    public SettingModel getDealExptDdateOfCloser() {
        return dealExptDdateOfCloser;
    }

    public void setDealExptDdateOfCloser(SettingModel dealExptDdateOfCloser) {
        this.dealExptDdateOfCloser = dealExptDdateOfCloser;
    }

    public SettingModel getDealNotes() {
        return dealNotes;
    }

    public void setDealNotes(SettingModel dealNotes) {
        this.dealNotes = dealNotes;
    }

    public SettingModel getDealFile() {
        return dealFile;
    }

    public void setDealFile(SettingModel dealFile) {
        this.dealFile = dealFile;
    }

    public SettingModel getContactName() {
        return contactName;
    }

    public void setContactName(SettingModel contactName) {
        this.contactName = contactName;
    }

    public SettingModel getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(SettingModel contactEmail) {
        this.contactEmail = contactEmail;
    }

    public SettingModel getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(SettingModel contactPhone) {
        this.contactPhone = contactPhone;
    }

    public SettingModel getActivityTitle() {
        return activityTitle;
    }

    public void setActivityTitle(SettingModel activityTitle) {
        this.activityTitle = activityTitle;
    }

    public SettingModel getActivityDate() {
        return activityDate;
    }

    public void setActivityDate(SettingModel activityDate) {
        this.activityDate = activityDate;
    }

    public SettingModel getActivityNotification() {
        return activityNotification;
    }

    public void setActivityNotification(SettingModel activityNotification) {
        this.activityNotification = activityNotification;
    }

    public SettingModel getActivityTabCall() {
        return activityTabCall;
    }

    public void setActivityTabCall(SettingModel activityTabCall) {
        this.activityTabCall = activityTabCall;
    }

    public SettingModel getActivityTabMeeting() {
        return activityTabMeeting;
    }

    public void setActivityTabMeeting(SettingModel activityTabMeeting) {
        this.activityTabMeeting = activityTabMeeting;
    }

    public SettingModel getActivityTabEmail() {
        return activityTabEmail;
    }

    public void setActivityTabEmail(SettingModel activityTabEmail) {
        this.activityTabEmail = activityTabEmail;
    }

    public SettingModel getDeal() {
        // A null deal yields a fresh SettingModel from its no-arg constructor, created anew on
        // every call and never assigned to the field. Changes made to the returned default are
        // therefore lost, and two calls give two different objects.
        return deal == null ? new SettingModel() : deal;
    }

    public void setDeal(SettingModel deal) {
        this.deal = deal;
    }

    public SettingModel getContact() {
        // Same fallback as getDeal: a missing contact entry gives a new, unstored SettingModel on
        // each call.
        return contact == null ? new SettingModel() : contact;
    }

    public void setContact(SettingModel contact) {
        this.contact = contact;
    }

    public SettingModel getOrganization() {
        // No fallback here: this returns null when the organization key was absent, unlike
        // getDeal, getContact and getActivity.
        return organization;
    }

    public void setOrganization(SettingModel organization) {
        this.organization = organization;
    }

    public SettingModel getActivity() {
        // Falls back like getDeal. Because the default is not stored, getActivity() ==
        // getActivity() is false while the field is null.
        return activity == null ? new SettingModel() : activity;
    }

    public void setActivity(SettingModel activity) {
        this.activity = activity;
    }

    public SettingModel getPipeline() {
        // Returns null when pipeline was absent from the JSON.
        return pipeline;
    }

    public void setPipeline(SettingModel pipeline) {
        this.pipeline = pipeline;
    }

    public SettingModel getTask() {
        // Returns the entry read from activity_tab_task, or null if that key was missing.
        return task;
    }

    public void setTask(SettingModel task) {
        this.task = task;
    }

    public SettingModel getOrganization_name() {
        return organization_name;
    }

    public void setOrganization_name(SettingModel organization_name) {
        this.organization_name = organization_name;
    }

    public SettingModel getOrganization_country() {
        return organization_country;
    }

    public void setOrganization_country(SettingModel organization_country) {
        this.organization_country = organization_country;
    }

    public SettingModel getOrganization_city() {
        return organization_city;
    }

    public void setOrganization_city(SettingModel organization_city) {
        this.organization_city = organization_city;
    }

    public SettingModel getOrganization_address() {
        return organization_address;
    }

    public void setOrganization_address(SettingModel organization_address) {
        this.organization_address = organization_address;
    }

    public SettingModel getActivity_notes() {
        // Returns null when activity_notes was absent; none of the activity field getters supply a
        // default.
        return activity_notes;
    }

    public void setActivity_notes(SettingModel activity_notes) {
        this.activity_notes = activity_notes;
    }
}
