package com.elnebex.android.client.backup.contacts.data;

/**
 * One address of a contact, as the contact backup JSON holds it.
 */
public class AddressData extends LabeledData {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "AddressData{" + address + ", type=" + getType() + ", label=" + getLabel() + "}";
    }
}
