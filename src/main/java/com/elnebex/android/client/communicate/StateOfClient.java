/*
 * Named states of client activity, such as offline, downloading and syncing.
 */
package com.elnebex.android.client.communicate;

public enum StateOfClient {
	OFFLINE,
	GETTING_SERVER_INFORMATION,
	AUTO_DELETE_SERVICE,
	DOWNLOADING,
	CANCEL, DOWNLOADING_PICTURE,
	UPLOADING,
	SYNCING,
}
