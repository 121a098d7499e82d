/*
 * A folder entry of type SHARED_FOLDER with a uuid, a ContextType and an optional real path. Each
 * constructor resets the FOLDER type that FolderInfo sets.
 */
package com.elnebex.android.client.data;

public class SharedFolderInfo extends FolderInfo {

    public SharedFolderInfo() {
        this.type = ItemType.SHARED_FOLDER;
    }

    /**
     * Calls the no-argument FolderInfo constructor, so url stays null; only title, uuid and
     * context type are set.
     */
    public SharedFolderInfo(String title, String uuid, ContextType contextType) {
        super();
        this.title = title;
        this.type = ItemType.SHARED_FOLDER;
        this.uuid = uuid;
        this.context_type = contextType;
    }

    public SharedFolderInfo(String sharedFolderUrl) {
        super(sharedFolderUrl);
        this.type = ItemType.SHARED_FOLDER;
    }

    public String uuid;
    public ContextType context_type;

    public enum ContextType {
        FS_MEMBER_ROOT, FS_OWNER_ROOT
    }

    public String sharedFolderRealPath;

    @Override
    public String toString() {
        return "SharedFolderInfo{" +
                "url='" + url + '\'' +
                "realPath='" + realPath + '\'' +
                "title='" + title + '\'' +
                "uuid='" + uuid + '\'' +
                ", context_type=" + context_type +
                '}';
    }
}
