/*
 * Names the two directions a sync task can run: restoring or backing up.
 */
package com.elnebex.android.client.sync;

public enum SyncAction {
	RESTORE,
	BACKUP;
}
