/*
 * Declares an empty model type with no fields or methods.
 */
package com.elnebex.android.client.backend.jfs.models;

public class User {
}
