/*
 * Verify reply naming the verification that code checks and signup use.
 */
package com.elnebex.android.client.backend.opin.models;

public class VerifyResponse {

    public String verificationId;
}
