package com.elnebex.android.client.backup.contacts.data;

/**
 * One phone number of a contact, as the contact backup JSON holds it.
 */
public class PhoneNumber extends LabeledData {

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "PhoneNumber{" + phoneNumber + ", type=" + getType() + ", label=" + getLabel() + "}";
    }
}
