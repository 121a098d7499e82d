/*
 * Carries the progress and settings of one sync task for a single type and direction. The upload
 * and failure counters are atomic, so several threads can add to them without locking; reset
 * clears both. A new task starts in READING with no bytes counted, and its include flag copies the
 * auto-store preference for its type. Equality and hash use only the type, so a set or map keeps
 * one task per type whatever its direction or progress. setLastUpdatedServerCheckNow stamps
 * wall-clock milliseconds, which toString reports.
 */
package com.elnebex.android.client.sync;

import com.elnebex.android.client.JottaBackupPreferenceManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTaskInfo {
	public SyncType type;
	public String typeName;
	public SyncAction action;
	public String description;
	public int totalNumberOfFiles;
	public AtomicInteger filesUploaded = new AtomicInteger(0);
	public AtomicInteger filesFailed = new AtomicInteger(0);

	public boolean include;
	public SyncStatus syncStatus;
	public long totalSizeInBytes;
	/**
	 * Wall-clock milliseconds of the last server check; 0 until setLastUpdatedServerCheckNow runs.
	 */
	private Long lastUpdatedServerCheck = 0l;

	public SyncTaskInfo(String typeName, SyncType type, SyncAction action) {
		this.typeName = typeName;
		this.type = type;
		this.action = action;
		this.syncStatus = SyncStatus.READING;
		this.totalSizeInBytes = 0;
		this.include = JottaBackupPreferenceManager.isAutoStore(type);
	}

	public void incrementSuccessful() {
		filesUploaded.incrementAndGet();
	}

	/**
	 * Only the two counters are cleared; totals, status and include keep their values.
	 */
	public void reset() {
		filesUploaded.getAndSet(0);
		filesFailed.getAndSet(0);
	}

	public void incrementFailed() {
		filesFailed.incrementAndGet();
	}

	@Override
	public String toString() {
		return "SyncTaskInfo{" +
				"type=" + type +
				", typeName='" + typeName + '\'' +
				", action=" + action +
				", description='" + description + '\'' +
				", totalNumberOfFiles=" + totalNumberOfFiles +
				", filesUploaded=" + filesUploaded +
				", include=" + include +
				", syncStatus=" + syncStatus +
				", totalSizeInBytes=" + totalSizeInBytes +
				", lastUpdatedServerCheck=" + lastUpdatedServerCheck +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		SyncTaskInfo that = (SyncTaskInfo) o;

		return type == that.type;

	}

	@Override
	public int hashCode() {
		return type != null ? type.hashCode() : 0;
	}

	public void setLastUpdatedServerCheckNow() {
		this.lastUpdatedServerCheck = Calendar.getInstance().getTimeInMillis();
	}
}
