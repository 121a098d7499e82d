/*
 * Carries a file count, the total size of non-deleted files and a last-changed value.
 */
package com.elnebex.android.client.data;

public class MountPointCountResult {
    public long fileCount;
    public long totalSizeNonDeleted;
    public long lastChanged;

    /**
     * The parameters are stored under other names: infoCount becomes fileCount and totalSizeOnDisk
     * becomes totalSizeNonDeleted.
     */
    public MountPointCountResult(long infoCount, long totalSizeOnDisk, long lastChanged) {
        this.fileCount = infoCount;
        this.totalSizeNonDeleted = totalSizeOnDisk;
        this.lastChanged = lastChanged;
    }

    @Override
    public String toString() {
        return "MountPointCountResult{" +
                "fileCount=" + fileCount +
                ", totalSizeNonDeleted=" + totalSizeNonDeleted +
                ", lastChanged=" + lastChanged +
                '}';
    }
}
