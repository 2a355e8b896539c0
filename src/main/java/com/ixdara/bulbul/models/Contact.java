package com.ixdara.bulbul.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A party of a phone call: a name and a phone number. Built with the Builder for softphone calls,
 * read from JSON as the caller and callee of a logged call.
 */
public class Contact implements Parcelable, Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static class Builder {
        private final Contact contact = new Contact();

        public Builder setName(String name) {
            contact.name = name;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            contact.phoneNumber = phoneNumber;
            return this;
        }

        public Contact build() {
            return contact;
        }
    }

    public Contact() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(phoneNumber);
    }

    protected Contact(Parcel in) {
        name = in.readString();
        phoneNumber = in.readString();
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
