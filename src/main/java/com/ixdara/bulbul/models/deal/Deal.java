/*
 * Gson-mapped deal record: each field is bound by @SerializedName to a snake_case JSON key, and
 * the class is Serializable so a whole instance can be passed as one object. Getters return the
 * stored values, except that a null phone or email becomes an empty string and the estimated worth
 * is reformatted on every read.
 */
package com.ixdara.bulbul.models.deal;

import com.ixdara.bulbul.utility.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Deal implements Serializable {

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("currency_id")
    private int currencyId;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("contact_name")
    private String contactName;

    /**
     * Kept as the raw JSON text; the setter stores input unchanged and formatting happens only in
     * getEstimatedWorth.
     */
    @Expose
    @SerializedName("estimated_worth")
    private String estimatedWorth;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("activity_date")
    private long activityDate;

    @Expose
    @SerializedName("deal_id")
    private int dealId;

    @Expose
    @SerializedName("deal_score")
    private int dealScore;


    public long getActivityDate()
    {
        return activityDate;
    }

    public void setActivityDate(long activityDate)
    {
        this.activityDate = activityDate;
    }

    /**
     * A missing phone number reads as an empty string, so callers can use string methods on the
     * result without a null check; getEmail does the same.
     */
    public String getPhone()
    {
        return phone == null ? "" : phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public int getDealScore()
    {
        return dealScore;
    }

    public void setDealScore(int dealScore)
    {
        this.dealScore = dealScore;
    }

    public int getCurrencyId()
    {
        return currencyId;
    }

    public void setCurrencyId(int currencyId)
    {
        this.currencyId = currencyId;
    }

    public int getDealId()
    {
        return dealId;
    }

    public void setDealId(int dealId)
    {
        this.dealId = dealId;
    }

    public String getEmail()
    {
        return email == null ? "" : email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    /**
     * Unlike getPhone and getEmail, this returns the field unchanged, so it can be null when the
     * JSON had no contact_name; getName behaves the same way.
     */
    public String getContactName()
    {
        return contactName;
    }

    public void setContactName(String contactName)
    {
        this.contactName = contactName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Parses the stored text as a float and returns Utils.getFormattedDecimals of it. A null or
     * unparsable value (for example "abc") makes Float.parseFloat throw, the stack trace is
     * printed and "0" is returned, so callers get "0" instead of an exception or the raw text.
     */
    public String getEstimatedWorth()
    {
        try
        {

            return Utils.getFormattedDecimals(Float.parseFloat(estimatedWorth));
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return "0";
    }


    public void setEstimatedWorth(String estimatedWorth)
    {
        this.estimatedWorth = estimatedWorth;
    }
}
