/*
 * Registers or updates the named device on the server in the background and records the returned
 * details locally. A form POST carries the device type and an identifier. The response code is
 * checked against locked, out-of-space and unauthorized statuses before any body is read, and each
 * failure goes to the subclass through handleError. On success the parsed device supplies the
 * session id, and the stored device name is replaced.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class CreateUpdateDeviceTask extends AsyncTask<Void, Void, DeviceInfo> {

    public static final String TAG = CreateUpdateDeviceTask.class.getSimpleName();

	private String deviceName ;
	
	public CreateUpdateDeviceTask(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	protected DeviceInfo doInBackground(Void... params) {
		DeviceInfo deviceInfo = null;
		String url = JFS.deviceUrl(deviceName);
        Map<String,String> formParams = new HashMap<String,String>();
        formParams.put("type", "android");
        formParams.put("cid", DeviceUtils.getCID());

		try {
            Log.d(TAG, "--> REQUEST: "+ url);
            // execute() blocks, so this must stay in doInBackground on a worker thread and not
            // move to the UI thread.
            Call<ResponseBody> call = ApiManager.jfsClient().postForm(url, formParams);
            Response<ResponseBody> response = call.execute();
            Log.d(TAG, "<-- RESPONSE: statusCode="+response.code());
            int responseCode = response.code();
            // Retrofit gives a null body for unsuccessful responses, so the status checks must
            // come first; without them every error status would land in the final
            // HttpNetworkException branch.
            ResponseBody responseBody = response.body();
            if (responseCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                handleError(new AccountLockedException());
            } else if (responseCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode() ||
                    responseCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                // Two distinct status codes both mean the account has run out of space.
                handleError(new AccountOutOfSpaceException());
            } else if (responseCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                NetworkStateReceiver.setAuthErrorState();
                handleError(new AuthorizationException());
            } else if (responseBody != null) {
                InputStream in = responseBody.byteStream();
                JottaXmlParser jottaXmlParser = new JottaXmlParser();
                Document parsedXml = jottaXmlParser.parseInputStream(in);
                // The first child of the parsed document is treated as the device node.
                deviceInfo = jottaXmlParser.getInfoFromDeviceNode(parsedXml.getFirstChild());
                SettingManager.getInstance().setSID(deviceInfo.sid);
                // The old name is read before it is overwritten so the comparison sees the
                // previous value; a rename, or having no stored name, marks the device as not yet
                // initialised.
                String currentDeviceName = SettingManager.getInstance().getDeviceName();
                SettingManager.getInstance().setDeviceName(deviceName);
                if (!deviceName.equals(currentDeviceName))
                    SettingManager.getInstance().setCurrentDeviceInited(false);
            } else {
                handleError(new HttpNetworkException(url, responseCode));
            }
		} catch ( IOException | SAXException e) {
			e.printStackTrace();
			handleError(e);
		}
		return deviceInfo;
	}

    /**
     * Runs on the worker thread for every failure, including I/O and parse exceptions; in each of
     * those cases doInBackground then returns null.
     */
    protected abstract void handleError(Exception e);
}
