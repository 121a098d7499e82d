/*
 * Lists the states a file entry can be in, from ADDED to COMPLETED.
 */
package com.elnebex.android.client.data;

public enum FileState {
    ADDED,
    INCOMPLETE,
    CORRUPT,
    PROCESSING,
    COMPLETED
}
