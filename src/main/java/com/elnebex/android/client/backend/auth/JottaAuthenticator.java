/*
 * OkHttp calls `authenticate` after an authentication challenge, and it decides between retrying
 * the request with a new `Authorization` header and giving up by returning null. It takes the
 * current token from the TokenManager singleton. It refreshes that token when it is missing, when
 * the response is a 401, or when the stored expiry time has passed. A shared refresh-in-progress
 * flag lets only one caller refresh at a time. A failed refresh, or a header identical to the one
 * just rejected, also ends in null, so OkHttp returns the failing response to the caller.
 */
package com.elnebex.android.client.backend.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class JottaAuthenticator implements Authenticator{

    public static final String TAG = "JpAuthenticator";
    private static final boolean LOG_DEBUG = true;

    @Override
    public Request authenticate(@Nullable Route route, @NonNull Response response) throws IOException {
        Log.d(TAG, "authenticate: " + response.code() + "\u00a0@ " + response);

        Request failedRequest = response.request();
        Log.d(TAG, "authenticate: failedRequest=" + failedRequest);
        Log.d(TAG, "authenticate: failedRequest.headers=" + failedRequest.headers().names());
        TokenManager tokenManager = TokenManager.getInstance();
        String accessToken = tokenManager.getAccessToken();
        String toReturn = "Bearer " + accessToken;
        // A 401 always counts as expired, so every 401 forces a refresh even when the stored
        // expiry time is still in the future.
        boolean tokenExpired = response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || tokenManager.tokenExpired();
        Log.d(TAG, "authenticate: tokenExpired=" + (tokenExpired ? "true" : "false"));
        Log.d(TAG, "authenticate: accessToken=" + (accessToken != null ? "set" : "null"));
        if(accessToken == null || tokenExpired) {

            // While another caller is refreshing, this one returns null at once, and OkHttp hands
            // back the 401 response for this request instead of waiting.
            if(tokenManager.isRefreshInProgress()) {
                return null;
            }
            tokenManager.setRefreshInProgress(true);
            try {
                accessToken = tokenManager.refreshAccessToken();
                Log.d(TAG, "authenticate: resulting access token=" + (accessToken != null ? "set" : "null"));
                if (accessToken != null) {
                    toReturn = "Bearer " + accessToken;
                }
            } finally {
                tokenManager.setRefreshInProgress(false);
            }

            if (accessToken == null) {
                Log.d(TAG,"Access-token is null. Activating offline mode.");
                return null;
            }
        }
        // An identical bearer string means the server has already refused exactly this token, so
        // retrying would only repeat the same 401.
        if (toReturn.equals(response.request().header("Authorization"))) {
            return null; // reauth failed
        } else {
            return response.request().newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", toReturn)
                .build();
        }
    }


}
