// Stand-in for the phone's Wi-Fi lock where Robolectric's falls short: its lock has no binder, so
// the lock's toString (which the app writes into its log lines) throws. This one names the lock
// and otherwise works as Robolectric's. Registered in robolectric.properties.
package com.elnebex.android.client;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.WifiLock.class)
public class WifiLockShadow extends ShadowWifiManager.ShadowWifiLock {

    @Implementation
    @Override
    public String toString() {
        return "WifiLock{held=" + isHeld() + "}";
    }
}
