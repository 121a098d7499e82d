/*
 * A list row view that inflates its own layout and shows one sync type's name and status.
 * updateRow stores the task's type in syncType, writes the type name, then picks one status text:
 * a permission message when the type lacks permissions, a no-files message when the total is zero,
 * otherwise the sync status string. The status colour then depends on whether auto-store is on for
 * that type.
 */
package com.elnebex.android.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

public class SyncRowLiveStatus extends RelativeLayout {

    private Context context;
    private TextView type;
    private TextView status;
    public SyncType syncType;

    /**
     * The shorter constructors pass null attributes and style 0 to the three-argument one, so
     * every path inflates the layout.
     */
    public SyncRowLiveStatus(Context context) {
        this(context, null);
    }

    public SyncRowLiveStatus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public SyncRowLiveStatus(Context context, AttributeSet attrs,
                             int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views become children of this row and v is the row
        // itself, so the lookups below search its children.
        View v = inflater.inflate(R.layout.sync_row_live_status_view, this,
                true);

        type = (TextView) v.findViewById(R.id.presync_type);
        status = (TextView) v.findViewById(R.id.presync_status);
    }

    public void updateRow(SyncTaskInfo syncTaskInfo) {
        syncType = syncTaskInfo.type;
        type.setText(syncTaskInfo.typeName);
        if (!syncTaskInfo.type.hasPermissions()) {
            status.setText(StringUtil.getString(R.string.permission_required));
        } else if (syncTaskInfo.totalNumberOfFiles == 0) {

            status.setText(StringUtil.getString(R.string.no_files_to_sync));
        } else {
            // The format arguments are, in order, the uploaded count, the total, and the type name
            // in lower case.
            status.setText(context.getString(R.string.sync_status, syncTaskInfo.filesUploaded.get(), syncTaskInfo.totalNumberOfFiles, syncTaskInfo.typeName.toLowerCase()));
        }

        syncTaskInfo.filesUploaded.get();
        JottaBackupPreferenceManager.isAutoStore(syncTaskInfo.type);
        // Reads the syncType set at the top of this method, so the colour always follows the task
        // passed in.
        if (JottaBackupPreferenceManager.isAutoStore(syncType))
            this.status.setTextColor(Color.parseColor("#2c2c2c"));
        else
            this.status.setTextColor(Color.parseColor("#bcbcbc"));

    }


}
