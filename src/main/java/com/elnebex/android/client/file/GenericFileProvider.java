package com.elnebex.android.client.file;

import android.support.v4.content.FileProvider;

/**
 * FileProvider is a special subclass of {@link ContentProvider} that facilitates secure sharing
 * of files associated with an app by creating a {@code content://} {@link Uri} for a file
 * instead of a {@code file:///} {@link Uri}.
 */
public class GenericFileProvider extends FileProvider {

}
