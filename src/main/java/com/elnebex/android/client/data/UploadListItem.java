/*
 * Base of the list entries, holding an ItemType, a sync type, a sort order, an id and several path
 * and text strings. The ItemType enum gives each kind an icon, a sync type and a menu label, and
 * isInTrash inspects serverPath. Subclasses write these base fields first in writeToParcel and
 * read them first in their Parcel constructors, so this class fixes the start of their Parcel
 * layouts.
 */
package com.elnebex.android.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

public abstract class UploadListItem implements Parcelable {

    public int getImageResourceId() {
        return type.drawableId;
    }

    /**
     * Splitting "/a/b/trash/x" gives "", "a", "b", "trash", "x" because of the leading slash, so
     * index 3 is the third path segment. A null serverPath, or one with three or fewer pieces,
     * counts as not in trash, and the match ignores case.
     */
    public boolean isInTrash() {
        if (serverPath == null) return false;
        String[] sp = serverPath.split("/");
        return sp.length > 3 && sp[3].equalsIgnoreCase("trash");
    }

    /**
     * Menu labels are fetched through StringUtil.getString when the enum class is first
     * initialised, so they stay fixed after that. Only MUSIC, PICTURE and VIDEO carry a sync type
     * other than UNKNOWN, and PDF and WORD share the same label.
     */
    public enum ItemType {
        DEVICE(R.drawable.folder, SyncType.UNKNOWN, ""),
        MOUNTPOINT(R.drawable.folder, SyncType.UNKNOWN, ""),
        FILE(R.drawable.unknown, SyncType.UNKNOWN, ""),
        FOLDER(R.drawable.folder, SyncType.UNKNOWN, ""),
        SHARED_FOLDER(R.drawable.shared_folder, SyncType.UNKNOWN, ""),
        MUSIC(R.drawable.music, SyncType.AUDIO, StringUtil.getString(R.string.listen_music_file_menu)),
        PDF(R.drawable.pdf, SyncType.UNKNOWN, StringUtil.getString(R.string.read_pdf_file_menu)),
        PICTURE(R.drawable.picture, SyncType.IMAGE, StringUtil.getString(R.string.view_picture_file_menu)),
        PRESENTATION(R.drawable.presentation, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        RICHTEXT(R.drawable.rich_text, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        SPREADSHEET(R.drawable.spreadsheet, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        TEXT(R.drawable.text, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        VIDEO(R.drawable.video, SyncType.VIDEO, StringUtil.getString(R.string.watch_video_file_menu)),
        WORD(R.drawable.word, SyncType.UNKNOWN, StringUtil.getString(R.string.read_pdf_file_menu)),
        XML(R.drawable.xml, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        ZIP(R.drawable.zip, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        UNKNOWN(R.drawable.unknown, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        META(R.drawable.unknown, SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        BROWSE_BACK_TO_PARENT_BUTTON(R.drawable.unknown, SyncType.UNKNOWN, "");


        public String actionMenuString;
        public int drawableId;
        public SyncType syncType;

        ItemType(int drawableId, SyncType syncType, String actionMenuString) {
            this.syncType = syncType;
            this.drawableId = drawableId;
            this.actionMenuString = actionMenuString;
        }
    }

    /**
     * Stays UNKNOWN when a constructor sets no type, while syncType has no default and stays null
     * until assigned.
     */
    public ItemType type = ItemType.UNKNOWN;
    public SyncType syncType;
    public int sortOrder = 1;
    public String id;
    public String title, realPath, description, url, serverPath, absPath;

    public UploadListItem() {

    }

    public UploadListItem(String url) {
        this.url = url;
    }


    public UploadListItem(ItemType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "UploadListItem{" +
                "syncType=" + syncType +
                ", type=" + type +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", realPath='" + realPath + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ten fields in a fixed order, and subclasses append their own fields after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.syncType);
        dest.writeValue(this.type);
        dest.writeInt(this.sortOrder);
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.realPath);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.serverPath);
        dest.writeString(this.absPath);
    }

    /**
     * Must mirror writeToParcel field by field, or every later read shifts, including the subclass
     * fields.
     */
    protected UploadListItem(Parcel in) {
        this.syncType = (SyncType) in.readValue(SyncType.class.getClassLoader());
        this.type = (ItemType) in.readValue(ItemType.class.getClassLoader());
        this.sortOrder = in.readInt();
        this.id = in.readString();
        this.title = in.readString();
        this.realPath = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.serverPath = in.readString();
        this.absPath = in.readString();
    }


}
