package com.elnebex.android.client.backup.contacts.data;

import java.io.Serializable;

/**
 * The ContactsContract type and label that a contact's numbers, e-mails and addresses carry.
 */
public abstract class LabeledData implements Serializable {

    private int type;
    private String label;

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
}
