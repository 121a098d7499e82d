package com.elnebex.android.client.backup.contacts.data;

import java.io.Serializable;

/**
 * One address of a contact, with its ContactsContract type and label, as the contact backup JSON holds it.
 */
public class AddressData implements Serializable {

    private String address;
    private int type;
    private String label;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
        return "AddressData{" + address + ", type=" + type + ", label=" + label + "}";
    }
}
