/*
 * Holds the shared state of a file entry in the list: path, size, hash, dates, state, temp-file
 * details and a public key, on top of the base list item. Subclasses supply the database lookup
 * value, the database row values, the file path and the delete preparation. This class converts
 * the local path to a local folder path, and it writes and reads all its fields through a Parcel
 * after the base fields.
 */
package com.elnebex.android.client.data;

import android.content.ContentValues;
import android.os.Parcel;

import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.util.Date;

public abstract class AbstractFileItemInfo extends UploadListItem {
    public FileState state;
    public int currentRevionsNumber;
    public String localPath;
    public long fileSize;
    public String name;
    public String mimeType;
    public Date deleted = null;
    public long modifiedDate;
    public long addedDate;
    public String md5;
    public String tempFilePath;
    public boolean isTempFile;
    public String publicKey;

    /**
     * Each subclass returns the value used to find its database row; SingleFileUploadFileItemInfo
     * returns its local path, while FileItemInfo throws instead.
     */
    public abstract String getDbLookupValue();

    public abstract ContentValues makeDBContentValues();

    /**
     * Clears isTempFile as a side effect, so later checks of that flag see the plain local file;
     * subclasses may override this.
     */
    public File makeFile() throws Exception {
        this.isTempFile = false;
        return new File(localPath);
    }

    public abstract String getFilePath();

    public String getLocalPathOfItem() throws StorageMediaErrorException {
        return Utility.convertServer2LocalFolder(localPath);
    }

    /**
     * Does the same conversion as getLocalPathOfItem, but a storage media error is logged and null
     * is returned, so callers must handle null.
     */
    public String getLocalPathOfItemIgnoreStorageError() {
        try {
            return Utility.convertServer2LocalFolder(localPath);
        } catch (StorageMediaErrorException e) {
            JottaLog.ex(e);
        }
        return null;
    }

    public abstract void prepareDelete() throws Exception;

    /**
     * Gives every subclass instance the type FILE.
     */
    public AbstractFileItemInfo() {
        super(ItemType.FILE);
    }

    /**
     * Leaves out name, md5, addedDate, the temp-file fields and publicKey.
     */
    @Override
    public String toString() {
        return "FileInfo{" +
                "currentRevionsNumber=" + currentRevionsNumber +
                ", localPath='" + localPath + '\'' +
                ", id=" + id +
                ", fileSize=" + fileSize +
                ", mimeType='" + mimeType + '\'' +
                ", type=" + type +
                ", syncType=" + syncType +
                ", state=" + state +
                ", deleted=" + deleted +
                ", modifiedDate=" + modifiedDate +
                "{title='" + title + '\'' + ", description='" + description + '\'' + ", url='" + url + '\'' + '}' +
                '}';
    }


    //PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeValue(state);
        dest.writeInt(currentRevionsNumber);
        // A value of -1 marks a null deleted date, and the Parcel constructor maps -1 back to
        // null.
        dest.writeLong(deleted != null ? deleted.getTime() : -1);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeString(localPath);
        dest.writeString(md5);
        dest.writeLong(fileSize);
        dest.writeLong(modifiedDate);
        dest.writeLong(addedDate);
        dest.writeByte((byte) (isTempFile ? 1 : 0));
        dest.writeString(tempFilePath);
        dest.writeString(publicKey);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the base class has
     * read its own. A field added on one side must be added at the same position on the other, or
     * every later read shifts.
     */
    protected AbstractFileItemInfo(Parcel in) {
        super(in);

        this.state = (FileState) in.readValue(FileState.class.getClassLoader());
        this.currentRevionsNumber = in.readInt();
        long deletedMillis = in.readLong();
        this.deleted = deletedMillis != -1 ? new Date(deletedMillis) : null;
        this.name = in.readString();
        this.mimeType = in.readString();
        this.localPath = in.readString();
        this.md5 = in.readString();
        this.fileSize = in.readLong();
        this.modifiedDate = in.readLong();
        this.addedDate = in.readLong();
        this.isTempFile = in.readByte() != 0;
        this.tempFilePath = in.readString();
        this.publicKey = in.readString();
    }
}
