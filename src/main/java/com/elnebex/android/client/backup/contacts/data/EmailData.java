package com.elnebex.android.client.backup.contacts.data;

/**
 * One e-mail address of a contact, as the contact backup JSON holds it.
 */
public class EmailData extends LabeledData {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "EmailData{" + address + ", type=" + getType() + ", label=" + getLabel() + "}";
    }
}
