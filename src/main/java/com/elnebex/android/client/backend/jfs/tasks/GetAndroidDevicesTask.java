/*
 * Lists the current user's devices and keeps only those whose type is Android.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.ArrayList;
import java.util.List;

public class GetAndroidDevicesTask extends GetFolderTask {

	public GetAndroidDevicesTask() {
		super(JFS.userUrl());
	}

	@Override
	protected List<UploadListItem> filterResult(List<UploadListItem> listItem) {
		List<UploadListItem> filteredResult = new ArrayList<UploadListItem>();
		for (UploadListItem uploadListItem : listItem) {
			DeviceInfo deviceInfo = (DeviceInfo) uploadListItem;
			if (deviceInfo.typeOfDevice.equals(DeviceInfo.TypeOfDevice.ANDROID)) {
				filteredResult.add(deviceInfo);	
			}
		}
		return filteredResult;
	}
}
