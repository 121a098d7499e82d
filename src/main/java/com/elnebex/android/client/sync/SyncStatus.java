/*
 * Lists the stages a sync task reports while it is processed.
 */
package com.elnebex.android.client.sync;

public enum SyncStatus {
	READING, IDLE, WAITING, SYNCHING, DONE, DELETING;
}
