package com.ixdara.bulbul.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneFunctionsTest {
    private static final String[] CODES = {"44,GB", "91,IN", "971,AE"};

    @Test
    public void countryCodeIsTheDialCodeThatLeadsTheNumber() {
        PhoneFunctions phone = PhoneFunctions.getInstance();
        assertEquals("+91", phone.getCountryCode(CODES, "+919876543210"));
        assertEquals("+971", phone.getCountryCode(CODES, "971501234567"));
        assertEquals("", phone.getCountryCode(CODES, "5551234"));
        assertEquals("", phone.getCountryCode(CODES, null));
        assertEquals("", phone.getCountryCode(CODES, "+"));
    }
}
