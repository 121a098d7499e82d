/*
 * Holds one revision number and flags marking it current and latest.
 */
package com.elnebex.android.client.data;

public class FileInfoRevision {

    public int revision;
    public boolean isCurrent;
    public boolean isLatest;

}
