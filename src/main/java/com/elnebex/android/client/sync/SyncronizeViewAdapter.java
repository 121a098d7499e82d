/*
 * Fills a list of sync options from SyncCounterHolder.__loadedCountTasks, one row per SyncTaskInfo
 * with its name, a live status widget and an auto-store switch. Each row view is inflated once and
 * keeps a SyncRowViewHolder in its tag for reuse. Flipping a switch sets the task's include flag,
 * enables or disables auto-store for that type (requesting permission first if needed), refreshes
 * the list and schedules a sync check.
 */
package com.elnebex.android.client.sync;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.widget.SyncRowLiveStatus;

public class SyncronizeViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private SyncronizeActivity syncronizeActivity;

	/**
	 * The activity is required because it provides the layout inflater and is the target of
	 * permission requests.
	 */
	SyncronizeViewAdapter(final SyncronizeActivity syncronizeActivity) throws RuntimeException {
		if(syncronizeActivity == null){
			throw new RuntimeException("No syncronize Activity in constructor exit!");
		}
		this.syncronizeActivity = syncronizeActivity;
		mInflater = (LayoutInflater) syncronizeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private View newView(ViewGroup parent) {
		View v = mInflater.inflate(R.layout.sync_option_row, parent, false);
		v.setTag(new SyncRowViewHolder(v));
		return v;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	private class SyncRowViewHolder {
		TextView type;
		SwitchCompat theSwitch;
		SyncRowLiveStatus syncRowLiveStatus;

		SyncRowViewHolder(View view) {
			type = (TextView) view.findViewById(R.id.presync_type);
			theSwitch = (SwitchCompat) view.findViewById(R.id.presync_checkbox);
			syncRowLiveStatus = (SyncRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);

			theSwitch.setTextColor(Color.parseColor("#FFFFFF"));

		}



		/**
		 * Only the label comes from the argument; the status widget and the switch state are read
		 * from SyncCounterHolder's current task of the same type.
		 */
		void updateHolder(SyncTaskInfo countInfo) {
			SyncTaskInfo syncTaskInfo = SyncCounterHolder.getTaskOfType(countInfo.type);
			type.setText(countInfo.typeName);
			syncRowLiveStatus.updateRow(syncTaskInfo);

			//Detach the listener so setting the state does not trigger it
			theSwitch.setOnCheckedChangeListener(null);
			theSwitch.setChecked(JottaBackupPreferenceManager.isAutoStore(syncTaskInfo.type));
			theSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
			// The tag carries the sync type so the shared listener knows which row was flipped.
			theSwitch.setTag(countInfo.type);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A null entry yields a null row view.
		SyncTaskInfo countInfo = SyncCounterHolder.__loadedCountTasks.get(position);

		if (countInfo == null) {
			return null;
		}

		// New views are filled with the task looked up by type, recycled ones with the list entry;
		// both paths look up the current task again inside updateHolder.
		if (convertView == null) {
			convertView = newView(parent);
			SyncRowViewHolder syncRowViewHolder = (SyncRowViewHolder) convertView.getTag();
			SyncTaskInfo syncTaskInfo = SyncCounterHolder.getTaskOfType(countInfo.type);
			syncRowViewHolder.updateHolder(syncTaskInfo);
		}else{
			SyncRowViewHolder syncRowViewHolder = (SyncRowViewHolder) convertView.getTag();

			if(syncRowViewHolder != null){
				syncRowViewHolder.updateHolder(countInfo);
			}

		}

		return convertView;
	}

	@Override
	public int getCount() {
		return SyncCounterHolder.__loadedCountTasks.size();
	}

	@Override
	public SyncTaskInfo getItem(int position) {
		return SyncCounterHolder.__loadedCountTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			if(v instanceof SwitchCompat){
				SwitchCompat sw = (SwitchCompat) v;
				// Switches without a SyncType tag are ignored.
				if (sw.getTag() != null && sw.getTag() instanceof SyncType) {
					SyncType tag = (SyncType) sw.getTag();

					SyncTaskInfo syncTaskInfo = SyncCounterHolder.getTaskOfType(tag);
					if (syncTaskInfo == null) {
						return;
					}
					SyncType syncType = syncTaskInfo.type;
					if (v.isChecked()) {
						// Auto-store is enabled right after the permission request, whatever its
						// outcome.
						if (!tag.hasPermissions()) {
							tag.requestPermission(syncronizeActivity);
						}
						syncTaskInfo.include = true;
						SyncronizeViewAdapter.this.notifyDataSetChanged();
						JottaBackupPreferenceManager.enableAutoStore(syncType, syncronizeActivity);
					} else {
						syncTaskInfo.include = false;
						SyncronizeViewAdapter.this.notifyDataSetChanged();
						JottaBackupPreferenceManager.disableAutoStore(syncType);
					}

					try {
						// Failures while scheduling the sync check are logged and swallowed, so
						// the preference change already made stays in place.
						MyApplicationAbstract.checkSyncAndNotifyInFuture(5);
					} catch (Exception e) {
						JottaLog.ex(e);
					}
				}
			}



		}
	};
}
