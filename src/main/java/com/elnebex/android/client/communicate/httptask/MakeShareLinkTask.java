/*
 * Asks the server to enable sharing for one file and returns the public key from the reply. The
 * constructor builds the request URL from the item's path with mode=enableShare and stores it in
 * parameterT. run fetches the URL passed as its first argument, parses the XML into items and
 * reads the key from the first one. Subclasses get the key through onResultReady, or the exception
 * through onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.MakeShareLinkTaskException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public abstract class MakeShareLinkTask extends BetterHttpBaseTask<String, Object> {

	protected final JottaXmlParser parser = new JottaXmlParser();
	
	public abstract void onResultReady(String shareLink);
	public abstract void onFail(Exception e);
	
	public MakeShareLinkTask(AbstractFileItemInfo fileIteminfo) {

		super(null);
		
		// Uses absPath when it is set and falls back to localPath when it is null.
		final String localPathWithDeviceNameAndPathInElnebex = fileIteminfo.absPath == null ? fileIteminfo.localPath : fileIteminfo.absPath;
		HttpPath path = new HttpPath(localPathWithDeviceNameAndPathInElnebex);
		path.addParam(new BasicNameValuePair("mode", "enableShare"));
		this.parameterT = path.constructURI().toString();
	}

	@Override
	protected String run(Object... values) throws Exception {

		final HttpRequest request = makeGetRequest((String)values[0]);

		BufferedInputStream response = null;

		try {
			response = request.buffer();
			final Document xmlDocument = this.parser.parseInputStream(response);
			final List<UploadListItem> result = this.parser.parseXmlData(xmlDocument);
			response.close();

			// Only the first parsed item is checked, and its key must be at least 4 characters
			// long; an empty result, a missing key or a shorter key all end in
			// MakeShareLinkTaskException.
			if(result != null && result.size() != 0) {
				final AbstractFileItemInfo fileItemR = ((AbstractFileItemInfo) result.get(0));
				if(fileItemR.publicKey != null && fileItemR.publicKey.length() >= 4) {
					return fileItemR.publicKey;
				}
				else {
					JottaLog.e("No link in result share item!");
				}
			
			}

			throw new MakeShareLinkTaskException();
			
		} finally {
			if(response != null) {
				response.close();
			}
		}
	}

	@Override
	protected void handleResult(String result) {
		onResultReady(result);
	}

	@Override
	protected void handleException() {
		// Passes the exception held in the inherited exception field to the subclass.
		onFail(exception);
	}
}
