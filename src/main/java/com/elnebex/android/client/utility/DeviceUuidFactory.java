package com.elnebex.android.client.utility;

import android.content.Context;

import com.elnebex.android.client.backend.auth.TokenManager;

import java.util.UUID;

/**
 * The per-install id is the one TokenManager creates and stores at start.
 */
public class DeviceUuidFactory {

    public DeviceUuidFactory(Context context) {
    }

    public UUID getDeviceUuid() {
        return UUID.fromString(TokenManager.getInstance().getUid());
    }
}
