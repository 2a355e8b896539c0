package com.ixdara.bulbul.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every Call&lt;BaseModel&gt; reply: status and message as in BaseModelArray, and the
 * payload under "data", kept as parsed JSON until a caller asks for it in its own type.
 */
public class BaseModel {

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("data")
    private JsonElement data;

    public BaseModel() {
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Builds the "data" payload as the given class. Returns null when the reply has no "data".
     */
    public <T> T toResponseModel(Class<T> cls) {
        return new Gson().fromJson(data, cls);
    }
}
