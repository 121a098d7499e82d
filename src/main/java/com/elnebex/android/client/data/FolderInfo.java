/*
 * A folder list entry built from a folder URL, from a URL with URL parameters, or with no
 * arguments. Every constructor leaves the type as FOLDER, and deletedTime can hold a deletion
 * date.
 */
package com.elnebex.android.client.data;

import java.util.Date;

public class FolderInfo extends UploadListItem {

    public String urlParameters;
    public FolderInfo(String folderUrl) {
        super(folderUrl);
        this.type = ItemType.FOLDER;
    }

    public FolderInfo(String folderUrl, String urlParameters) {
        super(folderUrl);
        this.type = ItemType.FOLDER;
        this.urlParameters = urlParameters;
    }

    public FolderInfo() {
        super(ItemType.FOLDER);
    }

    public Date deletedTime;
}
