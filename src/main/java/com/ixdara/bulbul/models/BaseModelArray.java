/*
 * Base class for the response wrappers here: it holds a status code and message read from JSON,
 * and it can be written to and rebuilt from an Android Parcel.
 */
package com.ixdara.bulbul.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseModelArray implements Parcelable {

    @Expose
    @SerializedName("status")
    private int status;

    /**
     * This field is public while status is private. Gson fills both by reflection, so status is
     * populated even though it has no setter.
     */
    @Expose
    @SerializedName("message")
    public String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, int first and then
        // string; swapping either side misreads the data.
        dest.writeInt(this.status);
        dest.writeString(this.message);
    }

    public BaseModelArray() {
    }

    protected BaseModelArray(Parcel in) {
        this.status = in.readInt();
        this.message = in.readString();
    }

    /**
     * Always builds a plain BaseModelArray, so only status and message come back out of a parcel.
     */
    public static final Creator<BaseModelArray> CREATOR = new Creator<BaseModelArray>() {
        @Override
        public BaseModelArray createFromParcel(Parcel source) {
            return new BaseModelArray(source);
        }

        @Override
        public BaseModelArray[] newArray(int size) {
            return new BaseModelArray[size];
        }
    };
}
