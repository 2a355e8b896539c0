/*
 * Models one contact as Gson maps it from JSON. It keeps two unannotated fields, color and
 * showHeader, alongside the mapped ones. The getters smooth over missing or malformed values. Text
 * falls back to "", and the birth date and coordinate strings are parsed with a zero fallback. The
 * "phone" and "email" arrays are flattened into single comma-joined strings, while the separate
 * contact_phone string stays readable through getPhone(boolean).
 */
package com.ixdara.bulbul.models.contacts;

import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Phone;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactModel implements Serializable {
    @Expose
    @SerializedName("contact_id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("contact_phone")
    private String phone;
    @Expose
    @SerializedName("contact_email")
    private String email;
    @Expose
    @SerializedName("contact_address")
    private String address;
    @Expose
    @SerializedName("contact_type")
    private int type;
    @Expose
    @SerializedName("date_of_birth")
    private String date_of_birth;
    /**
     * Starts as an empty list, but the getters still check for null because setEmails can store
     * null.
     */
    @Expose
    @SerializedName("email")
    private ArrayList<Email> emails = new ArrayList<>();;
    @Expose
    @SerializedName("phone")
    private ArrayList<Phone> phones = new ArrayList<>();;
    @Expose
    @SerializedName("customer_latitude")
    private String latitude;
    @Expose
    @SerializedName("customer_longitude")
    private String longitude;
    @Expose
    @SerializedName("totalConnectedDeals")
    private int totalConnectedDeals;

    private int color;

    private boolean showHeader;

    /**
     * Parses the stored string as a long. Null, empty or non-numeric text all give 0: "12345"
     * gives 12345, while "12-05" prints a stack trace and gives 0.
     */
    public long getDate_of_birth() {
        if (date_of_birth == null) {
            return 0;
        }

        if (date_of_birth.isEmpty()) {
            return 0;
        }

        try {
            return Long.parseLong(date_of_birth);
        }catch (NumberFormatException ne){
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public int getTotalConnectedDeals() {
        return totalConnectedDeals;
    }

    public void setTotalConnectedDeals(int totalConnectedDeals) {
        this.totalConnectedDeals = totalConnectedDeals;
    }

    /**
     * Double.parseDouble throws on null as well as on bad text, so a missing latitude also returns
     * 0.0. Callers see a stored 0.0 and a failed parse the same way.
     */
    public double getLatitude() {
        try {
            return Double.parseDouble(latitude);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Uses the same 0.0 fallback as getLatitude.
     */
    public double getLongitude() {
        try {
            return Double.parseDouble(longitude);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Returns the live list when it is set, so callers can change it in place. When it is null, a
     * fresh list is returned and changes to it are not kept.
     */
    public ArrayList<Phone> getPhones() {
        return phones != null ? phones : new ArrayList<>();
    }

    public void setPhones(ArrayList<Phone> phones) {
        this.phones = phones;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Joins each entry's address with ", ": "a@x" and "b@y" give "a@x, b@y", and an empty list
     * gives "". The check is on the joined string, so while it is still empty the next entry
     * replaces it rather than being appended.
     */
    public String getEmail() {
        if (emails == null) {
            return "";
        }
        String email = "";
        for (int i = 0; i < emails.size(); i++) {
            if (email.isEmpty()) {
                email = emails.get(i).getEmail();
            } else {
                email = email + ", " + emails.get(i).getEmail();
            }
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Joins like getEmail but with "," and no space, so "111" and "222" give "111,222".
     */
    public String getPhone() {
        if (phones == null) {
            return "";
        }
        String phone = "";
        for (int i = 0; i < phones.size(); i++) {
            if (phone.isEmpty()) {
                phone = phones.get(i).getPhone();
            } else {
                phone = phone + "," + phones.get(i).getPhone();
            }
        }
        return phone;
    }

    /**
     * Returns the contact_phone string as stored, possibly null. The boolean only selects this
     * overload and is never read.
     */
    public String getPhone(boolean noUse) {

        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Live list or a fresh empty one, as in getPhones.
     */
    public ArrayList<Email> getEmails() {
        return emails != null ? emails : new ArrayList<>();
    }

    public void setEmails(ArrayList<Email> emails) {
        this.emails = emails;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }
}
