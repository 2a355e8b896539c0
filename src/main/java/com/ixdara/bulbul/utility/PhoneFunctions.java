/*
 * Works out the dialing-code prefix of a phone number from a table of comma-separated entries
 * whose first field is the code. getCountryCode strips '+' and compares each entry's code with the
 * number's leading two to five digits. If no entry matches, it falls back to a one-digit match.
 * The substring helpers cut the number's prefixes and expect enough characters for the length they
 * take.
 */
package com.ixdara.bulbul.utility;

public class PhoneFunctions {

    private static PhoneFunctions instance;

    private PhoneFunctions() {
    }

    public static PhoneFunctions getInstance() {
        if (instance == null)
            instance = new PhoneFunctions();
        return instance;
    }

    /**
     * Entries are scanned in array order, and the first entry matching any checked prefix wins. An
     * earlier entry matching a short prefix therefore beats a later one matching a longer prefix.
     * Example: "447911" with an entry "44,..." gives "+44". The result is "" when nothing matches.
     */
    public String getCountryCode(String[] countryCodeArr, String phoneNumber) {
        String countryCode = "";

        // Returns before reading the array, so a null table is tolerated only for a null or empty
        // number.
        if (phoneNumber == null || phoneNumber.isEmpty())
            return countryCode;

        // Every '+' is removed, not just a leading one. The helpers' '+' branches therefore never
        // apply to numbers passed from here.
        if (phoneNumber.contains("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }

        // With exactly four digits, getFirstFiveChar's five-character cut throws and falls back to
        // four characters. In that case the first two checks compare the same prefix.
        if (phoneNumber.length() >= 4) {
            for (int i = 0; i < countryCodeArr.length; i++) {
                // An entry without a comma is compared as a whole.
                String[] codeArr = countryCodeArr[i].split(",");

                if (codeArr[0].equalsIgnoreCase(getFirstFiveChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                } else if (codeArr[0].equals(getFirstFourChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                } else if (codeArr[0].equals(getFirstThreeChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                } else if (codeArr[0].equals(getFirstTwoChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                }
            }
        } else if (phoneNumber.length() == 3) {
            for (int i = 0; i < countryCodeArr.length; i++) {
                String[] codeArr = countryCodeArr[i].split(",");

                if (codeArr[0].equals(getFirstThreeChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                } else if (codeArr[0].equals(getFirstTwoChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                }
            }
        } else if (phoneNumber.length() == 2) {
            for (int i = 0; i < countryCodeArr.length; i++) {
                String[] codeArr = countryCodeArr[i].split(",");

                if (codeArr[0].equals(getFirstTwoChar(phoneNumber))) {
                    countryCode = "+" + codeArr[0];
                    break;
                }
            }
        } else if (phoneNumber.length() == 1 && phoneNumber.charAt(0) != '+') {
            for (int i = 0; i < countryCodeArr.length; i++) {
                String[] codeArr = countryCodeArr[i].split(",");

                if (codeArr[0].equals(phoneNumber)) {
                    countryCode = "+" + codeArr[0];
                    break;
                }
            }
        }

        // Catches one-digit codes, such as a number beginning "1", for numbers of any length that
        // matched nothing longer.
        if (countryCode.isEmpty() && !phoneNumber.isEmpty()) {
            for (int i = 0; i < countryCodeArr.length; i++) {
                String[] codeArr = countryCodeArr[i].split(",");
                if (codeArr[0].equals(String.valueOf(phoneNumber.charAt(0)))) {
                    countryCode = "+" + codeArr[0];
                    return countryCode;
                }
            }
        }

        return countryCode;
    }


    /**
     * Falls back to the first four characters when the input is shorter than five. Input shorter
     * than four throws from the catch block.
     */
    public String getFirstFiveChar(String phoneNumber) {
        String code = "";

        try {
            code = phoneNumber.substring(0, 5);
        } catch (Exception e) {
            e.printStackTrace();
            code = phoneNumber.substring(0, 4);
        }

        return code;

    }

    /**
     * With a leading '+' this returns only three characters, 1 to 3, after the sign. Input needs
     * at least four characters either way.
     */
    public String getFirstFourChar(String phoneNumber) {
        String code = "";

        if (phoneNumber.charAt(0) == '+')
            code = phoneNumber.substring(1, 4);
        else
            code = phoneNumber.substring(0, 4);

        return code;
    }

    /**
     * With a leading '+' this returns two characters after the sign. Otherwise it returns three,
     * so input needs at least three characters.
     */
    public String getFirstThreeChar(String phoneNumber) {
        String code = "";

        if (phoneNumber.charAt(0) == '+')
            code = phoneNumber.substring(1, 3);
        else
            code = phoneNumber.substring(0, 3);

        return code;
    }

    /**
     * With a leading '+' this returns a single character after the sign. Otherwise it returns two.
     */
    public String getFirstTwoChar(String phoneNumber) {
        String code = "";

        if (phoneNumber.charAt(0) == '+')
            code = phoneNumber.substring(1, 2);
        else
            code = phoneNumber.substring(0, 2);

        return code;
    }
}
