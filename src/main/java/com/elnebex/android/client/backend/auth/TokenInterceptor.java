/*
 * Adds `"Bearer <token>"` from TokenManager as an `Authorization` header to each request when a
 * token is stored, and sends the request unchanged otherwise. Refreshing after a 401 is left to
 * the authenticator that the clients are given alongside this interceptor.
 */
package com.elnebex.android.client.backend.auth;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor{
    public static final String TAG = "TokenInterceptor";
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        // `getInstance` blocks until `createInstance` has run, so a request made earlier waits
        // here.
        TokenManager tokenManager = TokenManager.getInstance();
        String accessToken = tokenManager.getAccessToken();
        if (accessToken != null) {
            Log.d(TAG, "intercept: Added accesToken");
            String authorization = "Bearer " + accessToken;
            Request newRequest = request.newBuilder().addHeader("Authorization", authorization).build();
            return chain.proceed(newRequest);
        }
        return chain.proceed(request);
    }
}
