/*
 * Requests a fresh auth token for the stored user in the background and returns it, or null when
 * none can be accepted. The XML reply is parsed into a username and token pair. The token is kept
 * only if that username is the current user's and the token is non-empty.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

public class GetAuthTokenTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = GetAuthTokenTask.class.getSimpleName();

	@Override
	protected String doInBackground(Void... arg0) {
		// The URL is absolute, so Retrofit ignores the client's base URL for this call.
		String url = "https://jfs.elnebex.com/rest/token/"+SettingManager.getInstance().getUsername()+"/createToken";
		String token = null;
		try {
            Log.d(TAG, "--> REQUEST: " + url);
            Call<ResponseBody> call = ApiManager.jfsClient().getRequest(url);
            Response<ResponseBody> response = call.execute();
            Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
            ResponseBody authTokenRespBody = response.body();
            if (authTokenRespBody != null) {
                InputStream in = authTokenRespBody.byteStream();
                JottaXmlParser jottaXmlParser = new JottaXmlParser();
                Document parsedXml = jottaXmlParser.parseInputStream(in);
                String [] tokenData = jottaXmlParser.parseTokenResponseXml(parsedXml);
                // A reply that does not yield exactly two values leaves the token null, and so
                // does a non-success response, whose body Retrofit returns as null.
                if(tokenData != null && tokenData.length == 2){
                    String username = tokenData[0];
                    token = tokenData[1];

                    if(!SettingManager.isCurrentUser(username) || Utility.isEmptyString(token)){
                        token = null;
                    }
                }
            }
		} catch ( IOException | SAXException e) {
            e.printStackTrace();
		}
		return token;
	}

}
