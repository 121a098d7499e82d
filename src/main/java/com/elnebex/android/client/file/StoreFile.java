/*
 * Keeps the file data passed to the base constructor. Its doAction only runs the base logging call
 * and starts nothing.
 */
package com.elnebex.android.client.file;

import android.content.Context;

import com.elnebex.android.client.data.AbstractFileItemInfo;

public class StoreFile extends FileManipulation {



    public StoreFile(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        super(context,fileInfo,localFilePath);
    }

    @Override
    public void doAction() {
        super.doAction();
    }
}
