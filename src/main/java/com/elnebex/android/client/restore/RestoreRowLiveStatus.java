/*
 * A row view that inflates its layout into itself and shows one sync task: its type name, plus
 * either a no-files message or a progress line built from the uploaded count, the total and the
 * lowercased localized type name. The text and syncType are set only when updateRow is called, so
 * both stay unset until the first call.
 */
package com.elnebex.android.client.restore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

public class RestoreRowLiveStatus extends RelativeLayout {

    /**
     * Set from the task last passed to updateRow, so callers can match a row to its type; null
     * before the first call.
     */
    public SyncType syncType;
    private TextView type;
    private TextView status;
    private Context context;

    public RestoreRowLiveStatus(Context context) {
        this(context, null);
    }

    public RestoreRowLiveStatus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RestoreRowLiveStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the returned view this layout, so the two lookups search
        // its children.
        View inflatedView = systemService.inflate(R.layout.sync_row_live_status_view, this, true);
        type = (TextView) inflatedView.findViewById(R.id.presync_type);
        status = (TextView) inflatedView.findViewById(R.id.presync_status);

        this.context = context;
    }

    public void updateRow(SyncTaskInfo rowUpdate) {
        syncType = rowUpdate.type;
        type.setText(rowUpdate.typeName);

        // A zero total shows only the message and skips the progress format.
        if (rowUpdate.totalNumberOfFiles == 0) {
            status.setText(StringUtil.getString(R.string.no_files_to_sync));
            return;
        }
        // The sync_status resource receives three arguments, for example 3 uploaded, a total of 10
        // and the lowercased type name.
        status.setText(context.getString(R.string.sync_status,
                rowUpdate.filesUploaded.get(), rowUpdate.totalNumberOfFiles, rowUpdate.type.getLocalizedName().toLowerCase()));
    }
}
