/*
 * Builds a fixed "Up.." list entry of type BROWSE_BACK_TO_PARENT_BUTTON, with an empty description
 * and UNKNOWN sync type.
 */
package com.elnebex.android.client.data;

import com.elnebex.android.client.sync.SyncType;

public class BrowseBackButtonFileItem extends UploadListItem {
    public BrowseBackButtonFileItem() {
        this.title = "Up..";
        this.description = "";
        this.type = ItemType.BROWSE_BACK_TO_PARENT_BUTTON;
        this.syncType = SyncType.UNKNOWN;
    }
}
