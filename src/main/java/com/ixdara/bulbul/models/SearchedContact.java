package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.contacts.ContactModel;

import java.util.ArrayList;

/**
 * A contact found by the global search: the contact object of ContactModel, read by the search
 * screens under their own accessor names.
 */
public class SearchedContact extends ContactModel {

    public String getContactId() {
        return getId();
    }

    public void setContactId(String contactId) {
        setId(contactId);
    }

    public ArrayList<Email> getEmailList() {
        return getEmails();
    }

    public void setEmailList(ArrayList<Email> emailList) {
        setEmails(emailList);
    }

    public ArrayList<Phone> getPhoneList() {
        return getPhones();
    }
}
