/*
 * Fetches a server folder listing in the background and returns its parsed items, sorted when they
 * are devices. For a few known listings the stored path carries a query string. That part is split
 * off, the rest is turned into a URI, and the query is added back. Subclasses narrow the result by
 * overriding filterResult.
 */
package com.elnebex.android.client.backend.jfs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.HttpPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

public class GetFolderTask extends AsyncTask<Void,Void,List<UploadListItem>> {

    public static final String TAG = GetFolderTask.class.getSimpleName();

	private String path;
	
	protected GetFolderTask(String path) {
		this.path = path;
	}

	@Override
	protected List<UploadListItem> doInBackground(Void... arg0) {
		String data = "";
		String path = this.path;
		String username = SettingManager.getInstance().getUsername();
		// Only these three path shapes are split; for example, a path ending in the username
		// followed by "?q=1" becomes the bare path plus data "?q=1". In any other path a '?' stays
		// in place.
		if (path.contains("Latest?sort") || path.contains("Jotta/Trash?") || path.contains(username + "?")) {
			// Separate the query string from the path; it is appended again
			// after the path has been turned into a URI.
			String[] substrings = path.split("\\?");
			path = substrings[0];
			data = "?" + substrings[1];
		}
		// This is checked after the split, so a trash path still counts as trash when it carried a
		// query.
		boolean isTrash = path.contains("Jotta/Trash");
		List<UploadListItem> result = new ArrayList<UploadListItem>();
		try {
			String urlStr = new HttpPath(path).constructURI().toString() + data;
			Log.d(TAG, "doInBackground: URL: " + urlStr + ", isTrash: " + isTrash);
			Log.d(TAG, "--> REQUEST: " + urlStr);
			Call<ResponseBody> call = ApiManager.jfsClient().getRequest(urlStr);
			Response<ResponseBody> response = call.execute();
			Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
			ResponseBody responseBody = response.body();
			// A non-success response has a null body, which leaves the empty list as the result.
			if (responseBody != null) {
				InputStream in = responseBody.byteStream();
				JottaXmlParser jottaXmlParser = new JottaXmlParser();
				Document parsedXml = jottaXmlParser.parseInputStream(in);

				result = filterResult(jottaXmlParser.parseXmlData(parsedXml, isTrash));
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "doInBackground: Invalid URL");
		} catch (IOException | SAXException e) {
            e.printStackTrace();
		}
		return result;
	}

	protected List<UploadListItem> filterResult(List<UploadListItem> listItem) {
		// Sorts in place, ascending by sortOrder, and only when the first item is a DeviceInfo; an
		// empty list comes back unchanged.
		if (listItem.size() > 0) {
			// check if it contains device
			if (listItem.get(0) instanceof DeviceInfo) {
				// sort.
				Collections.sort(listItem, new Comparator<UploadListItem>() {
					@Override
					public int compare(UploadListItem lhs, UploadListItem rhs) {
						return lhs.sortOrder > rhs.sortOrder ? 1
								: (lhs.sortOrder == rhs.sortOrder ? 0 : -1);
					}
				});
			}
		}
		return listItem;
	}

}
