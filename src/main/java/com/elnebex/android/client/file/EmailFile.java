/*
 * Shares one local file through a system chooser as a plain-text send intent, with subject and
 * body text taken from string resources.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.utility.StringUtil;

import java.io.File;

public class EmailFile extends FileManipulation {


    public EmailFile(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {

        super(context,fileInfo,localFilePath);
    }

    @Override
    public void doAction() {
        super.doAction();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, StringUtil.getString(R.string.email_subject));
        // The file is attached as a file Uri built from localFilePath. A null localFilePath makes
        // new File throw NullPointerException before any activity starts.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localFilePath)));
        intent.putExtra(Intent.EXTRA_TEXT,StringUtil.getString(R.string.email_body));
        this.context.startActivity(Intent.createChooser(intent, StringUtil.getString(R.string.email_chooser_title)));

    }


}
