/*
 * Models a device entry in the list. Its TypeOfDevice chooses the icon, the list sort order,
 * whether uploads are offered and which analytics screen string it maps to. setTypeOfDevice parses
 * a type name from text and falls back to UNKNOWN, and it makes the sort order follow the chosen
 * type. The full constructor, by contrast, takes the sort order as given. Parceling writes the
 * base fields, then the type and sid, and the Parcel constructor reads them back in the same
 * order.
 */
package com.elnebex.android.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnebex.android.client.R;

public class DeviceInfo extends UploadListItem{

    /**
     * The given sortOrder is kept as it is and is not taken from typeOfDevice.listSortOrder,
     * unlike in setTypeOfDevice.
     */
    public DeviceInfo(String realPath, TypeOfDevice typeOfDevice, String title, int sortOrder) {
        super(ItemType.DEVICE);
        this.realPath = realPath;
        this.typeOfDevice = typeOfDevice;
        this.title = title;
        this.sortOrder = sortOrder;
    }

    /**
     * Overrides the item-type icon so each device kind shows its own drawable.
     */
    @Override
    public int getImageResourceId() {
        return typeOfDevice.drawableId;
    }

    /**
     * valueOf is case-sensitive and throws for null or an unknown name. Both cases are caught and
     * give UNKNOWN with sort order 19. For example, "LAPTOP" yields LAPTOP with order 18, but
     * "laptop" yields UNKNOWN.
     */
    public void setTypeOfDevice(String deviceType) {

        try {
            typeOfDevice = TypeOfDevice.valueOf(deviceType);
            sortOrder = TypeOfDevice.valueOf(deviceType).listSortOrder;
        } catch (Exception e) {
            typeOfDevice = TypeOfDevice.UNKNOWN;
            sortOrder = TypeOfDevice.UNKNOWN.listSortOrder;
        }
    }

    /**
     * Sort orders run from -1 for JOTTA to 19 for UNKNOWN. The virtual constants use -1 to 5 and
     * the others use 10 to 19.
     */
    public enum TypeOfDevice {
        JOTTA(R.drawable.archive, true, -1),
        ARCHIVE(R.drawable.archive, true, 4),
        TRASH(R.drawable.trash, true, 5),
        RECENT_FILES(R.drawable.latest, true, 0),
        SHARED_FILES(R.drawable.link, true, 3),
        SYNC_FOLDER(R.drawable.sync_folder, true, 1),
        SHARED_FOLDERS(R.drawable.shared_folder, true, 2),
        ANDROID(R.drawable.android, false, 10),
        IPHONE(R.drawable.android, false, 11),
        IPAD(R.drawable.ipad, false, 12),
        MACBOOK(R.drawable.macbook, false, 13),
        IMAC(R.drawable.imac, false, 14),
        MACPRO(R.drawable.macpro, false, 15),
        MACMINI(R.drawable.macmini, false, 16),
        WORKSTATION(R.drawable.workstation, false, 17),
        LAPTOP(R.drawable.laptop, false, 18),
        UNKNOWN(R.drawable.laptop, false, 19);

        public boolean isVirtual;  //Virtual, jotta owned devices
        public int drawableId;
        public int listSortOrder;

        TypeOfDevice(int drawableId, boolean isVirtual, int listSortOrder) {
            this.isVirtual = isVirtual;
            this.drawableId = drawableId;
            this.listSortOrder = listSortOrder;
        }
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "typeOfDevice=" + typeOfDevice +
                ", sid='" + sid + '\'' +
                '}';
    }

    /**
     * Set before any constructor body runs; the full constructor and the Parcel constructor then
     * overwrite it.
     */
    public TypeOfDevice typeOfDevice = TypeOfDevice.WORKSTATION;// default to workstation
    public String sid;

    /**
     * Returns true for nine types: ARCHIVE, SYNC_FOLDER, ANDROID, IMAC, MACBOOK, MACMINI, MACPRO,
     * LAPTOP and WORKSTATION. IPHONE, IPAD, UNKNOWN and the other virtual types return false.
     */
    public boolean isUploadableDevice() {

        return typeOfDevice.equals(TypeOfDevice.ARCHIVE)
                || typeOfDevice.equals(TypeOfDevice.SYNC_FOLDER)
                || typeOfDevice.equals(TypeOfDevice.ANDROID)
                || typeOfDevice.equals(TypeOfDevice.IMAC)
                || typeOfDevice.equals(TypeOfDevice.MACBOOK)
                || typeOfDevice.equals(TypeOfDevice.MACMINI)
                || typeOfDevice.equals(TypeOfDevice.MACPRO)
                || typeOfDevice.equals(TypeOfDevice.LAPTOP)
                || typeOfDevice.equals(TypeOfDevice.WORKSTATION);
    }

    /**
     * Six virtual types get their own string. Every other type, including JOTTA, UNKNOWN and all
     * physical devices, falls through to the backup screen string.
     */
    public int getAnalyticsScreenName() {

        switch (typeOfDevice) {
            case SYNC_FOLDER:
                return com.elnebex.android.client.R.string.analytics_screen_sync_folder;
            case ARCHIVE:
                return com.elnebex.android.client.R.string.analytics_screen_archive;
            case SHARED_FOLDERS:
                return com.elnebex.android.client.R.string.analytics_screen_shared;
            case RECENT_FILES:
                return com.elnebex.android.client.R.string.analytics_screen_recent;
            case TRASH:
                return com.elnebex.android.client.R.string.analytics_screen_trash;
            case SHARED_FILES:
                return com.elnebex.android.client.R.string.analytics_screen_links;
            default:
                return com.elnebex.android.client.R.string.analytics_screen_backup;
        }
    }


    //PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after the base fields, in the order the Parcel constructor reads them.
        dest.writeValue(this.typeOfDevice);
        dest.writeString(this.sid);
    }

    public DeviceInfo() {
        super(ItemType.DEVICE);
    }


    protected DeviceInfo(Parcel in) {
        super(in);

        this.typeOfDevice = (TypeOfDevice) in.readValue(TypeOfDevice.class.getClassLoader());
        this.sid = in.readString();
    }

    /**
     * Lets Android rebuild a DeviceInfo from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };


}
