/*
 * A flat, Serializable holder whose fields Gson turns into the JSON written for a contact backup.
 * makeContactObject fills only the id, name, account fields, version and the three lists; the rest
 * keep their defaults, and Gson leaves null fields out by default.
 */
package com.elnebex.android.client.backup.contacts.data;

import com.elnebex.android.client.data.FileState;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class JsonSerializeableContact implements Serializable {

    // contact record fields.
    public int  contactId;
    public long lastUpdated;
    public long uploaded;
    /**
     * Holds the provider's VERSION value as read.
     */
    public String version;
    public String accountType;
    public String accountName;

    public boolean awaitingRemoteDeletion;

    /**
     * Each list comes straight from the ContactsReaderWriter lookups, so its contents depend on
     * those methods.
     */
    public List<EmailData>  emails;
    public List<PhoneNumber> numbers;
    public List<AddressData>  addresses;

    // file item fields
    public FileState state;
    /**
     * Stays 0 unless set elsewhere, since makeContactObject never assigns it.
     */
    public int currentRevionsNumber;
    /**
     * Set to null explicitly, so Gson omits it unless a date is assigned.
     */
    public Date deleted = null;

    public String name;
    public String mimeType;
    public String localPath;
    public String md5;
    public long fileSize;
    public long modifiedDate;

    /**
     * Not set by makeContactObject; the temp-file state lives on the record that writes this
     * object.
     */
    public boolean isTempFile;
    public String tempFilePath;

    /**
     * Lists every field, including the ones makeContactObject never fills.
     */
    @Override
    public String toString() {
        return "JsonSerializeableContact{" +
                "contactId=" + contactId +
                ", lastUpdated=" + lastUpdated +
                ", version='" + version + '\'' +
                ", uploaded=" + uploaded +
                ", accountType='" + accountType + '\'' +
                ", accountName='" + accountName + '\'' +
                ", awaitingRemoteDeletion=" + awaitingRemoteDeletion +
                ", emails=" + emails +
                ", numbers=" + numbers +
                ", addresses=" + addresses +
                ", state=" + state +
                ", currentRevionsNumber=" + currentRevionsNumber +
                ", deleted=" + deleted  +
                ", name='" + name + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", localPath='" + localPath + '\'' +
                ", md5='" + md5 + '\'' +
                ", fileSize=" + fileSize +
                ", modifiedDate=" + modifiedDate +
                ", isTempFile=" + isTempFile +
                ", tempFilePath='" + tempFilePath + '\'' +
                '}';
    }

}
