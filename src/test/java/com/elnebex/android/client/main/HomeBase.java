/*
 * Gives each home-screen test a fresh account, logged in through the app on a phone that has
 * granted storage access, and ends the app's process after each test.
 */
package com.elnebex.android.client.main;

import android.content.Context;

import com.elnebex.android.client.ElneBexApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static com.elnebex.android.client.TestApp.*;

/**
 * A user logged in on a phone on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeBase {

    protected String username;
    protected Context app;

    /**
     * Runs before each test, so every test has its own username.
     */
    @Before
    public void loggedIn() throws Exception {
        username = loggedInOnThePhone(STORAGE);
        app = ElneBexApp.getAppContext();
    }

    @org.junit.After
    public void theProcessEnds() {
        processEnds();
    }
}
