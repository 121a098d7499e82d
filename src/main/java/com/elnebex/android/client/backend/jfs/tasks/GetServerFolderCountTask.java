/*
 * Asks the server, in the background, how many files a device's sync folder holds and returns the
 * parsed count, or null on any failure. The folder URL is built from the device name and the sync
 * type. The count mode is sent as a query parameter.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

public class GetServerFolderCountTask extends AsyncTask<Void, Void, MountPointCountResult> {

    public static final String TAG = GetServerFolderCountTask.class.getSimpleName();

	private String deviceName;
	/**
	 * Protected so subclasses can read the sync task.
	 */
	protected SyncTaskInfo task;
	
	protected GetServerFolderCountTask(String deviceName, SyncTaskInfo task) {
		this.deviceName = deviceName;
		this.task = task;
	}

	@Override
	protected MountPointCountResult doInBackground(Void... params) {
		MountPointCountResult countResult = null;
		// task.type must be non-null, because createURL reads isMediaType from it whenever the
		// type is not camera uploads.
		String url = createURL(deviceName, task.type);
		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("mode", "count");

		try {
            Log.d(TAG, "--> REQUEST: "+ url);
            // The map goes through @QueryMap, so this GET asks for the folder URL with mode=count
            // added as a query.
            Call<ResponseBody> call = ApiManager.jfsClient().getRequest(url, formParams);
            Response<ResponseBody> response = call.execute();
            Log.d(TAG, "<-- RESPONSE: statusCode="+response.code());
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                InputStream in = responseBody.byteStream();
                JottaXmlParser jottaXmlParser = new JottaXmlParser();
                Document parsedXml = jottaXmlParser.parseInputStream(in);
                countResult = jottaXmlParser.getFileCount(parsedXml);
            }
		} catch ( IOException | SAXException e) {
			e.printStackTrace();
		}
		return countResult;
	}

	private String createURL(String deviceName, SyncType type) {
		// Camera uploads is tested first and gets its own fixed folder. Media types sit under a
		// Media folder. Any other type uses its short name, passed through StringUtil.capitalize,
		// directly under the device.
		if (type == SyncType.CAMERA_UPLOADS) {
			return JFS.deviceUrl(deviceName) + "/" + "Camera uploads";
		}
		
		if (type.isMediaType) {
			return JFS.deviceUrl(deviceName) + "/Media/" + StringUtil.capitalize(type.getShortName());
		}
		
		String mountPoint = StringUtil.capitalize(type.getShortName());
		return JFS.deviceUrl(deviceName) + "/" + mountPoint;
	}
}
