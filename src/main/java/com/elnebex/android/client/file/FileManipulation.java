/*
 * Base for file actions. Subclasses read the package-private fields directly and call
 * super.doAction first. The context-only constructor leaves fileInfo and localFilePath null.
 */
package com.elnebex.android.client.file;

import android.content.Context;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;

public  abstract  class FileManipulation {

    Context context;
    AbstractFileItemInfo fileInfo;
    String localFilePath;

    public FileManipulation( Context context,AbstractFileItemInfo fileInfo, String localFilePath) {
        this.context = context;
        this.fileInfo = fileInfo;
        this.localFilePath = localFilePath;
    }

    public FileManipulation(Context context) {
        this.context = context;
    }

    /**
     * Only writes a verbose log line through JottaLog.ee, and only in developer mode.
     */
    public void doAction() {JottaLog.ee("Super called!");};

}
