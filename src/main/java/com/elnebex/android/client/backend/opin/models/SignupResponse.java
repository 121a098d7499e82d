/*
 * Signup reply holding the username of the new account.
 */
package com.elnebex.android.client.backend.opin.models;

public class SignupResponse {

    public String username;
}
