/*
 * Contract for a server path split into username, device, mount point and name, with parent and
 * root navigation and boxed counts.
 */
package com.elnebex.android.client.utility;

import java.io.Serializable;

/**
 * A server path: /username/device/mountPoint/rest.
 */
public interface Path extends Serializable {

    String getPath();

    String getDevice();

    String getMountPoint();

    String getName();

    Path getParent();

    Path getRoot();

    String getUsername();

    boolean isRoot();

    Long getDeleted();

    Long getFileCount();

    Long getPathCount();
}
