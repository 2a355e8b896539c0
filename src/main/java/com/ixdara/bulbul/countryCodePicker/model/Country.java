package com.ixdara.bulbul.countryCodePicker.model;

/**
 * A country in the picker: its name, ISO code ("IN") and dial code ("+91").
 */
public class Country {

    private final String countryShortCode;
    private final String countryCode;
    private final String name;

    public Country(String countryShortCode, String countryCode, String name) {
        this.countryShortCode = countryShortCode;
        this.countryCode = countryCode;
        this.name = name;
    }

    public String getCountryShortCode() {
        return countryShortCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return name;
    }
}
