package com.ixdara.bulbul.models;

import com.ixdara.bulbul.models.contacts.ContactModel;

/**
 * The contact handed to the email screen as "contact_details": a ContactModel whose id is read and
 * written as the contact id.
 */
public class ContactDetails extends ContactModel {

    public String getContactId() {
        return getId();
    }

    public void setContactId(String contactId) {
        setId(contactId);
    }
}
