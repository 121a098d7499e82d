/*
 * A concrete file entry that moves only in memory and through Parcels. Its file path is the local
 * path, and delete preparation does nothing. Both database methods throw IllegalArgumentException,
 * so it must not reach code that stores items in the database.
 */
package com.elnebex.android.client.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class FileItemInfo extends AbstractFileItemInfo{

    public FileItemInfo() {
    }

    @Override
    public void prepareDelete() throws Exception {

    }

    @Override
    public String getFilePath(){
        return localPath;
    }

    @Override
    public String getDbLookupValue() {
        throw new IllegalArgumentException("Should not be called!");
    }

    @Override
    public ContentValues makeDBContentValues() {
        throw new IllegalArgumentException("Should not be called!");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected FileItemInfo(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds the item from only the fields AbstractFileItemInfo writes, since this class adds
     * none.
     */
    public static final Parcelable.Creator<FileItemInfo> CREATOR = new Parcelable.Creator<FileItemInfo>() {
        @Override
        public FileItemInfo createFromParcel(Parcel source) {
            return new FileItemInfo(source);
        }

        @Override
        public FileItemInfo[] newArray(int size) {
            return new FileItemInfo[size];
        }
    };
}
