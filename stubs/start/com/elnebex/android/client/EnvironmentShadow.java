// Stand-in for the phone's storage state where Robolectric's falls short: its SD card is removed
// until a test mounts it, which is after the Application was created. On this phone the card is
// mounted from the start, as the app's init expects of a phone with a card. Otherwise it works as
// Robolectric's. Registered in robolectric.properties.
package com.elnebex.android.client;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class EnvironmentShadow extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
