/*
 * Formats byte counts as text with one decimal place, using units based on 1024.
 */
package com.elnebex.android.client.utility;

public class FileUtils {
	public static final long KiB = 1024;
	public static final long MiB = KiB * KiB;
	public static final long GiB = KiB * KiB * KiB;
	
	public static final long B = 1;

	/**
	 * The switch points are decimal byte counts below each unit's size. So 500 bytes prints as
	 * "0.5 KB" and 150000 bytes as "0.1 MB".
	 */
	public static final long kibLimit = 100L;
	public static final long mibLimit = 100000L;
	public static final long gibLimit = 100000000L;

	/**
	 * @param size_bytes
	 *            the file size in bytes
	 * @return the file size as a human readable size
	 */
	public static String getHumanReadableSize(long size_bytes) {
		if (size_bytes >= gibLimit) {
			return String.format("%.1f GB", size_bytes / (float) GiB);
		} else if (size_bytes >= mibLimit) {
			return String.format("%.1f MB", size_bytes / (float) MiB);
		} else if (size_bytes >= kibLimit) {
			return String.format("%.1f KB", size_bytes / (float) KiB);
		} else if (size_bytes >= 0) {
			return String.format("%d B", size_bytes);
		}
		// Reached only for negative sizes.
		return "?";
	}
}
