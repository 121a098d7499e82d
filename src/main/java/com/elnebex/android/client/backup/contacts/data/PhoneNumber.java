package com.elnebex.android.client.backup.contacts.data;

import java.io.Serializable;

/**
 * One phoneNumber of a contact, with its ContactsContract type and label, as the contact backup JSON holds it.
 */
public class PhoneNumber implements Serializable {

    private String phoneNumber;
    private int type;
    private String label;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "PhoneNumber{" + phoneNumber + ", type=" + type + ", label=" + label + "}";
    }
}
