/*
 * Gson-mapped reply holding one integer room-availability flag, read from the key named in the
 * annotation.
 */
package com.ixdara.bulbul.models.webrtc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ValidateUrlResponse implements Serializable {

    /**
     * Stays 0 when the key is missing from the JSON.
     */
    @Expose
    @SerializedName("is_room_availble")
    private int is_room_availble;


    public int getIs_room_availble() {
        return is_room_availble;
    }

    public void setIs_room_availble(int is_room_availble) {
        this.is_room_availble = is_room_availble;
    }
}
