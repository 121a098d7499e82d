/*
 * Customer record that Gson fills from the customer endpoint; the static helper sets the
 * crash-report user id to its username.
 */
package com.elnebex.android.client.backend.jpapi.models;

import com.crashlytics.android.Crashlytics;

public class Customer {

    public String username;
    public String customerGroupCode;

    /**
     * Crash reports name the logged-in user.
     */
    public static void updateCrashlyticsUserData(Customer customer) {
        Crashlytics.setUserIdentifier(customer.username);
    }
}
