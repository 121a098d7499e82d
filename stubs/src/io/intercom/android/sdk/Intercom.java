// Stand-in for the Intercom support-chat SDK, which no registry here serves. There is no chat
// service behind it: its calls do nothing, so that the app's code runs.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static Intercom client;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize was not called");
        }
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void updateUser(UserAttributes attributes) {
    }

    public void logout() {
    }
}
