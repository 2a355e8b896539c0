package com.ixdara.bulbul.utility;

import com.ixdara.bulbul.models.contacts.ContactModel;

import java.util.ArrayList;

public class ContactUtils {

    /**
     * Marks each row of the new page whose first letter differs from the row before it, the last
     * row already shown included, so that the list shows one letter header per group. Returns the
     * new page.
     */
    public static ArrayList<ContactModel> getProcessedContacts(ArrayList<ContactModel> current, ArrayList<ContactModel> newPage) {
        String previous = current.isEmpty() ? null : firstLetter(current.get(current.size() - 1));
        for (ContactModel contact : newPage) {
            String letter = firstLetter(contact);
            contact.setShowHeader(!letter.equals(previous));
            previous = letter;
        }
        return newPage;
    }

    private static String firstLetter(ContactModel contact) {
        String name = contact.getName();
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }
}
