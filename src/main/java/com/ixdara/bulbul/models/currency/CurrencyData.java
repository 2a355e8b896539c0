package com.ixdara.bulbul.models.currency;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrencyData implements Serializable {

    @Expose
    @SerializedName("currencies")
    private ArrayList<Currency> currencies;

    public ArrayList<Currency> getCurrencies() {
        return currencies == null ? new ArrayList<>() : currencies;
    }
}
