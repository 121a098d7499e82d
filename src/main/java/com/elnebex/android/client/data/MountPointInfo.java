/*
 * A folder entry that its no-argument constructor retypes as MOUNTPOINT.
 */
package com.elnebex.android.client.data;

public class MountPointInfo extends FolderInfo {

    public MountPointInfo() {
        this.type = ItemType.MOUNTPOINT;
    }

}
