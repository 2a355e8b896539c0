/*
 * Gson-mapped record of a single deal: owner, stage, status, organisation, contact, dates, worth,
 * source and assignment. Most getters return stored values directly, but several change them on
 * the way out. Text fields fall back to "" or "NA" when empty, the organisation id is reparsed to
 * drop a decimal part, and worth comes back as a formatted string. Numeric fields stay 0 and
 * object fields null when their key is absent from the JSON.
 */
package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.models.deal.Organisation;
import com.ixdara.bulbul.utility.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DealData implements Serializable {

    /**
     * owner_id is kept as a String, while deal_id, deal_status and deal_stage are ints; each is
     * returned exactly as parsed.
     */
    @Expose
    @SerializedName("owner_id")
    private String ownerId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("deal_order")
    private int dealOrder;

    @Expose
    @SerializedName("deal_id")
    private int dealId;

    @Expose
    @SerializedName("deal_status")
    private int dealStatus;

    @Expose
    @SerializedName("deal_stage")
    private int dealStage;

    @Expose
    @SerializedName("workflow_id")
    private String workflowId;

    @Expose
    @SerializedName("tags_data")
    private String tags;

    @Expose
    @SerializedName("onboarding_deal")
    private int onboardingDeal;

    /**
     * Nested objects are parsed by Gson from the "organization" and "contact" keys and are null
     * when those keys are absent.
     */
    @Expose
    @SerializedName("organization")
    private Organisation organisation;

    @Expose
    @SerializedName("contact")
    private ContactModel contactDetails;

    /**
     * A long with no unit conversion; the getter returns the number exactly as received.
     */
    @Expose
    @SerializedName("created_at")
    private long createdAt;

    /**
     * Held as a float, so large amounts lose digits: 12345678.9 is stored as 12345679, and
     * getEstimatedWorth formats that rounded value.
     */
    @Expose
    @SerializedName("estimated_worth")
    private float estimatedWorth;

    @Expose
    @SerializedName("currency_id")
    private int currencyId;

    public String getDealSource() {
        // A null, empty or whitespace-only source is replaced by "NA" in the field itself. For
        // example, "  " becomes "NA", and from then on the stored value, and any later
        // serialization of it, is "NA".
        if (source == null || source.isEmpty() || source.trim().isEmpty()) {
            source = "NA";
        }

        return source;
    }

    public void setDealSource(String source) {
        this.source = source;
    }

    @Expose
    @SerializedName("source")
    private String source;

    @Expose
    @SerializedName("medium")
    private String medium;

    public String getMedium() {
        // Same rule as getDealSource: null, "" or "   " become "NA", written back into medium.
        if (medium == null || medium.isEmpty() || medium.trim().isEmpty()) {
            medium = "NA";
        }

        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    @Expose
    @SerializedName("deal_stage_reason")
    private String dealStageReason;

    public String getDealStageReason() {
        // Returns "" in place of null. Unlike getDealSource, it leaves the field itself unchanged.
        return dealStageReason != null ? dealStageReason : "";
    }

    public void setDealStageReason(String dealStageReason) {
        this.dealStageReason = dealStageReason;
    }

    @Expose
    @SerializedName("team_name")
    private String teamName;

    /**
     * Stays null when video_call_link is absent; the getter does not substitute an empty list.
     */
    @Expose
    @SerializedName("video_call_link")
    private ArrayList<String> videoCallLinks;

    /**
     * The explicit 0 is also what Gson leaves when the key is missing, so 0 is the getter's result
     * whenever no date was sent.
     */
    @Expose
    @SerializedName("closure_date")
    private long closureDate = 0;

    @Expose
    @SerializedName("estimated_date_of_closure")
    private long estimatedDateOfClosure = 0;

    public String getTeamName() {
        return teamName != null ? teamName : "";
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public ArrayList<String> getVideoCallLinks() {
        return videoCallLinks;
    }

    public void setVideoCallLinks(ArrayList<String> videoCallLinks) {
        this.videoCallLinks = videoCallLinks;
    }

    @Expose
    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDealScore() {
        return dealScore;
    }

    public void setDealScore(int dealScore) {
        this.dealScore = dealScore;
    }

    @Expose
    @SerializedName("deal_score")
    private int dealScore;

    public String getAssignToName() {
        return assignToName;
    }

    public void setAssignToName(String assignToName) {
        this.assignToName = assignToName;
    }

    @Expose
    @SerializedName("assign_to_name")
    private String assignToName;

    public String getAssignTo() {
        return assignTo;
    }

    public void setAssignTo(String assignTo) {
        this.assignTo = assignTo;
    }

    @Expose
    @SerializedName("assign_to")
    private String assignTo;

    // Normalizes numeric ids such as "12.0" to "12"; returns the raw value if it isn't numeric.
    public String getOrganizationId() {
        try {
            // Parses as a double and then truncates toward zero: "12.9" gives "12", "1e3" gives
            // "1000" and "NaN" gives "0". A null id throws inside the try, so null is returned,
            // and each failure prints a stack trace.
            return String.valueOf((long) Double.parseDouble(organizationId));

        } catch (Exception e) {
            e.printStackTrace();
            return organizationId;
        }
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Stored as a String even though getOrganizationId treats it as a number, so non-numeric ids
     * are kept unchanged.
     */
    @Expose
    @SerializedName("organization_id")
    private String organizationId;

    public long getEstimatedDateOfClosure() {
        return estimatedDateOfClosure;
    }

    public void setEstimatedDateOfClosure(long estimatedDateOfClosure) {
        this.estimatedDateOfClosure = estimatedDateOfClosure;
    }

    public String getEstimatedWorth() {
        // Runs the float through Utils.getFormattedDecimals on every call. The setter takes a
        // float while the getter returns a String.
        return Utils.getFormattedDecimals(estimatedWorth);
    }

    public void setEstimatedWorth(float estimatedWorth) {
        this.estimatedWorth = estimatedWorth;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public long getClosureDate() {
        return closureDate;
    }

    public void setClosureDate(long closureDate) {
        this.closureDate = closureDate;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public void setOrganisation(Organisation organisation) {
        this.organisation = organisation;
    }

    public int getOnboardingDeal() {
        return onboardingDeal;
    }

    public void setOnboardingDeal(int onboardingDeal) {
        this.onboardingDeal = onboardingDeal;
    }

    /**
     * The raw tags_data string is returned as received, with no splitting and no null fallback.
     */
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public int getDealStage() {
        return dealStage;
    }

    public void setDealStage(int dealStage) {
        this.dealStage = dealStage;
    }

    public int getDealStatus() {
        return dealStatus;
    }

    public void setDealStatus(int dealStatus) {
        this.dealStatus = dealStatus;
    }

    public int getDealOrder() {
        return dealOrder;
    }

    public void setDealOrder(int dealOrder) {
        this.dealOrder = dealOrder;
    }

    public int getDealId() {
        return dealId;
    }

    public void setDealId(int dealId) {
        this.dealId = dealId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public ContactModel getContactDetails() {
        return contactDetails;
    }

    public void setContactDetails(ContactModel contactDetails) {
        this.contactDetails = contactDetails;
    }
}
