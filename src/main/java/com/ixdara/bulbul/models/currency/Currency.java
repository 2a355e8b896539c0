package com.ixdara.bulbul.models.currency;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Currency implements Serializable {

    @Expose
    @SerializedName("currency_id")
    private int currencyId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("symbol")
    private String symbol;

    @Expose
    @SerializedName("code")
    private String code;

    public int getCurrencyId() {
        return currencyId;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCode() {
        return code;
    }

    /**
     * The same currency id as getCurrencyId, under the name the deal history uses.
     */
    public int getId() {
        return currencyId;
    }
}
