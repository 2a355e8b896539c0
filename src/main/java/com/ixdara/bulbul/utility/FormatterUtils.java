/*
 * Capitalizes the first letter of a trimmed name, through a lazily created shared instance.
 */
package com.ixdara.bulbul.utility;

public class FormatterUtils {
    private static FormatterUtils formatterUtils;

    public static FormatterUtils getInstance(){
        if (formatterUtils == null){
            formatterUtils  = new FormatterUtils();
        }
        return formatterUtils;
    }

    /**
     * Null or whitespace-only input gives "". " ali " gives "Ali". Characters after the first are
     * left as they are.
     */
    public String getName(String name){
        if (name == null){
            return "";
        }

        name = name.trim();
        String temp = "";
        if (!name.isEmpty()){
            temp = String.valueOf(name.charAt(0)).toUpperCase();
            if (name.length() == 1){
                return temp;
            }

            temp = temp + name.substring(1);
        }

        return temp;
    }

}
