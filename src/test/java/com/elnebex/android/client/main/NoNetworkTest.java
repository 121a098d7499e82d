/*
 * Checks that the home screen's no-connection dialog appears when the network goes away and closes
 * when Wi-Fi returns.
 */
package com.elnebex.android.client.main;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.elnebex.android.client.AndroidHost;
import com.elnebex.android.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

public class NoNetworkTest extends HomeBase {

    @Test
    public void theNoConnectionDialogFollowsTheNetwork() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // -1 takes the phone's network away.
        AndroidHost.setNetwork(-1);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No network connection. Waiting for the network to come back.", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());

        AndroidHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        // The test keeps the same dialog instance and waits for it to close rather than looking
        // for a new one.
        waitFor("the dialog to go", () -> !dialog.isShowing());
    }
}
