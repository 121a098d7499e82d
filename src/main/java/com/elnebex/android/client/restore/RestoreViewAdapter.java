/*
 * Supplies the restore screen's list with one row per task in the static
 * RestoreCounterHolder.sLoadedCountTasks. Each row shows the type name, a live status widget and
 * an include checkbox, all read from RestoreCounterHolder's current task for that type. A checkbox
 * change writes the include flag back to that shared task, refreshes the list and broadcasts
 * RESTORE_TASK_CHECKED. The checkboxes stay locked while a restore runs or before all tasks have
 * loaded.
 */
package com.elnebex.android.client.restore;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

class RestoreViewAdapter extends BaseAdapter {


    private LayoutInflater mInflater;
    private RestoreActivity mActivity;

    /**
     * The activity is kept so that a checkbox can start a permission request from it.
     */
    RestoreViewAdapter(RestoreActivity ctx) {
        super();
        mActivity = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    private View newView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.restore_option_row, parent, false);
        RestoreRowViewHolder holder = new RestoreRowViewHolder(view);
        view.setTag(holder);
        return view;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RestoreRowViewHolder holder;

        // Rows come straight from the shared static list, so position must be below its size at
        // the moment of the call.
        SyncTaskInfo info = RestoreCounterHolder.sLoadedCountTasks.get(position);
        if (info == null) {
            return null;
        }

        // A new view is bound to RestoreCounterHolder's task for the type and a recycled view to
        // the listed task; updateHolder looks up the task by type in both cases.
        if (view == null) {

            view = newView(parent);
            holder = (RestoreRowViewHolder) view.getTag();
            holder.updateHolder(
                    RestoreCounterHolder.getTaskOfType(info.type),
                    onCheckedChangeListener
            );


        } else {
            holder = (RestoreRowViewHolder) view.getTag();
            if (holder != null) {
                holder.updateHolder(
                        info,
                        onCheckedChangeListener
                );
            }
        }
        return view;
    }


    @Override
    public int getCount() {
        return RestoreCounterHolder.sLoadedCountTasks.size();
    }

    @Override
    public SyncTaskInfo getItem(int position) {
        return RestoreCounterHolder.sLoadedCountTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Whole rows cannot be selected; the only interaction is through each row's checkbox.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Caches a row's child views and is stored as the row view's tag by newView.
     */
    private static class RestoreRowViewHolder {
        TextView type;
        RestoreRowLiveStatus syncRowLiveStatus;
        CheckBox theCheckBox;

        RestoreRowViewHolder(View v) {
            type = (TextView) v.findViewById(R.id.presync_type);
            theCheckBox = (CheckBox) v.findViewById(R.id.restore_row_checkbox);
            syncRowLiveStatus = (RestoreRowLiveStatus) v.findViewById(R.id.restore_row_live_status_widget);
            theCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
        }

        /**
         * Takes the name from the given task and the status, check state and count from
         * RestoreCounterHolder's current task of the same type.
         */
        void updateHolder(SyncTaskInfo firstSyncTaskCurrentlyKnown, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {

            SyncTaskInfo theSyncTask = RestoreCounterHolder.getTaskOfType(firstSyncTaskCurrentlyKnown.type);

            type.setText(firstSyncTaskCurrentlyKnown.typeName);
            syncRowLiveStatus.updateRow(theSyncTask);

            //the checkbox
            theCheckBox.setOnCheckedChangeListener(null);
            // The listener was detached on the previous line, so setting the checked state from
            // data does not fire onCheckedChangeListener and send a broadcast.
            theCheckBox.setChecked(theSyncTask.include);
            // A type with no files cannot be toggled, and its box is made invisible while still
            // taking up its place in the row.
            if (theSyncTask.totalNumberOfFiles == 0) {
                theCheckBox.setEnabled(false);
                theCheckBox.setVisibility(View.INVISIBLE);
            } else {
                theCheckBox.setEnabled(true);
                theCheckBox.setVisibility(View.VISIBLE);
            }
            // In this case the listener stays detached and the box is disabled, so include cannot
            // change while restoring or before all counts have loaded.
            if (Configuration.isRestoring() || !RestoreCounterHolder.allTasksLoaded()) {
                theCheckBox.setEnabled(false);
            } else {
                theCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            // The tag carries the type, which the listener uses to find the task.
            theCheckBox.setTag(firstSyncTaskCurrentlyKnown.type);
        }
    }


    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (Configuration.isRestoring()) {
                return;
            }
            if (buttonView instanceof CheckBox) {
                CheckBox cb = (CheckBox) buttonView;
                if (cb.getTag() == null || !(cb.getTag() instanceof SyncType)) {
                    return;
                }
                SyncType syncType = (SyncType) cb.getTag();
                SyncTaskInfo theSyncTask = RestoreCounterHolder.getTaskOfType(syncType);
                if (theSyncTask == null) {
                    return;
                }
                // A permission request is started, but the include flag is still set from the box
                // at once, without waiting for the result.
                if (!theSyncTask.type.hasPermissions()) {
                    theSyncTask.type.requestPermission(mActivity);

                }
                if (buttonView.isChecked()) {
                    theSyncTask.include = true;
                    notifyDataSetChanged();
                } else {
                    theSyncTask.include = false;
                    notifyDataSetChanged();
                }
                // Broadcasts that the selection changed after every accepted toggle, checked or
                // unchecked.
                MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(SyncConstants.RESTORE_TASK_CHECKED));
            }

        }
    };
}
