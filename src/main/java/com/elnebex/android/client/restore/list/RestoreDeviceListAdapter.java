/*
 * Feeds the device ListView in RestoreDeviceListActivity: each row is inflated from
 * android_device_row and shows the item's title, which the activity's click handler reads back as
 * the device name. Items are stored as UploadListItem but cast to DeviceInfo for display.
 */
package com.elnebex.android.client.restore.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.List;

public class RestoreDeviceListAdapter extends BaseAdapter {
	private Context context;
	private List<UploadListItem> androidDevices;

	RestoreDeviceListAdapter(Context context, List<UploadListItem> devices) {
		this.context = context;
		this.androidDevices = devices;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The passed convertView is replaced by a freshly inflated row on every call.
		convertView = inflater.inflate(R.layout.android_device_row, null);
		// Each element must be a DeviceInfo, or the cast throws ClassCastException.
		DeviceInfo info = (DeviceInfo) androidDevices.get(position);
		TextView deviceName = (TextView) convertView.findViewById(R.id.android_device_name);
		deviceName.setText(info.title);

		return convertView;
	}

	@Override
	public int getCount() {
		return androidDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return androidDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}
}
