/*
 * Client id and secret from registration; Gson fills the private fields by their snake_case JSON
 * names, read through getters.
 */
package com.elnebex.android.client.backend.jpapi.models;

import com.google.gson.annotations.SerializedName;

public class Secret {

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("client_secret")
    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
