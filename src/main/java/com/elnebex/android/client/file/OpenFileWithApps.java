/*
 * Opens a local file in another app. The path becomes a content Uri from the FileProvider
 * registered under the package name plus ".provider". The Uri is tagged with the MIME type held in
 * fileInfo. Read and write on it are granted to every activity that can view it, and then a
 * chooser is shown.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.utility.StringUtil;

import java.io.File;
import java.util.List;

public class OpenFileWithApps extends FileManipulation {
    private static final String TAG = "OpenFileWithApps";

    public OpenFileWithApps(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        super(context, fileInfo, localFilePath);
    }

    @Override
    public void doAction() {
        super.doAction();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The authority must match a provider declared for this app, and the file must lie under
        // that provider's configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri apkURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(localFilePath));

        // The MIME type comes from fileInfo, so this action needs the three-argument constructor.
        // The apps that can view it are looked up with the data and type set.
        intent.setDataAndType(apkURI, this.fileInfo.mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit start can reach.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Grants are made per package, so whichever app the user picks already holds access to
            // the Uri. An empty result list grants nothing.
            context.grantUriPermission(packageName, apkURI,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.startActivity(Intent.createChooser(intent, StringUtil.getString(R.string.open_with_file_menu)));
    }
}
