/*
 * Extends the contact record with account details, phone, email and address lists, and a flag for
 * pending remote deletion, exposed through plain getters and setters. The name accessors and the
 * id accessors read and write fields inherited from the base record.
 */
package com.elnebex.android.client.backup.contacts.data;

import java.util.List;

public class Contact extends BaseContactRecord {

    public String accountType;
    public String accountName;

    public List<PhoneNumber> numbers;
    public List<EmailData> emails;
    public List<AddressData> addresses;

    public boolean awaitingRemoteDeletion;

    /**
     * Calls the no-arg base constructor, so version, compositeId and syncType stay unset until
     * assigned.
     */
    public Contact() {
        super();
    }

    /**
     * Produces the same contactId-based name as the inherited method, and also sets localPath.
     */
    public String getFilePath() {
        localPath = contactId + ".contact";
        return localPath;
    }

    /**
     * Nothing in this class reads or sets the flag except this getter and its setter.
     */
    public boolean isAwaitingRemoteDeletion() {
        return awaitingRemoteDeletion;
    }

    public void setAwaitingRemoteDeletion(boolean awaitingRemoteDeletion) {
        this.awaitingRemoteDeletion = awaitingRemoteDeletion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setNumbers(List<PhoneNumber> numbers) {
        this.numbers = numbers;
    }

    public List<PhoneNumber> getNumbers() {
        return numbers;
    }

    public void setEmails(List<EmailData> emails ) {
        this.emails = emails;
    }

    public List<EmailData> getEmails() {
        return emails;
    }

    /**
     * Takes an int but stores it in the long contactId. This does not update compositeId or
     * version.
     */
    public void setId(int id) {
        this.contactId = id;
    }

    public long getId() {
        return contactId;
    }


    public void setAddresses(List<AddressData> addresses) {
        this.addresses = addresses;
    }

    public List<AddressData> getAddresses() {
        return addresses;
    }

    /**
     * Prints the nested lists through their own toString, so it can be long for contacts with many
     * entries.
     */
    @Override
    public String toString() {
        return "Contact{" +
                "genId=" + genId +
                ", contactId=" + contactId +
                ", lastUpdated=" + lastUpdated +
                ", version='" + version + '\'' +
                ", uploaded=" + uploaded +
                "accountType='" + accountType + '\'' +
                ", accountName='" + accountName + '\'' +
                ", awaitingRemoteDeletion=" + awaitingRemoteDeletion +
                ", emails=" + emails +
                ", numbers=" + numbers +
                ", addresses=" + addresses +
                '}';
    }
}
