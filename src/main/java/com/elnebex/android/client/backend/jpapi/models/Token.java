/*
 * Token reply from the token endpoint: Gson maps access_token, refresh_token and expires_in into
 * private fields read through getters.
 */
package com.elnebex.android.client.backend.jpapi.models;

import com.google.gson.annotations.SerializedName;

public class Token {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Holds expires_in exactly as the JSON gives it; nothing here turns it into a point in time.
     */
    @SerializedName("expires_in")
    private long expirationTime;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
