/*
 * Lists the choices offered for a sync action, one new task info per sync type, in a fixed order.
 */
package com.elnebex.android.client.backup;

import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

import java.util.ArrayList;
import java.util.List;

public class BackupUtil {

    /**
     * Fresh task infos, one per option: backup has contacts, images, audio and video; restore
     * also has camera uploads.
     */
    public static List<SyncTaskInfo> getSyncOptions(SyncAction action) {
        List<SyncTaskInfo> options = new ArrayList<SyncTaskInfo>();
        List<SyncType> types = new ArrayList<SyncType>();
        types.add(SyncType.CONTACTS);
        types.add(SyncType.IMAGE);
        types.add(SyncType.AUDIO);
        types.add(SyncType.VIDEO);
        // Only restore gets camera uploads, appended last; any other action yields exactly four
        // entries.
        if (action == SyncAction.RESTORE) {
            types.add(SyncType.CAMERA_UPLOADS);
        }
        for (SyncType type : types) {
            // Each info is built from the type's localized name, the type itself and the action.
            options.add(new SyncTaskInfo(type.getLocalizedName(), type, action));
        }
        return options;
    }
}
