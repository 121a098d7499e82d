/*
 * Builds Retrofit clients for the auth and customer endpoints on one base URL, each on its own
 * OkHttp client with Gson conversion. Both log basic lines and add the user-agent interceptor.
 * Only the customer client also gets the token interceptor and an authenticator.
 */
package com.elnebex.android.client.backend.jpapi;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.auth.TokenInterceptor;
import com.elnebex.android.client.backend.jpapi.services.AuthApiClient;
import com.elnebex.android.client.backend.jpapi.services.CustomerApiClient;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The auth and customer API (JSON).
 */
public class JPApi {

    public static final String BASE_URL = "https://api.elnebex.com/";

    /**
     * No token interceptor and no authenticator: TokenManager gets and refreshes tokens with it.
     */
    public static AuthApiClient createAuthApiClient(ApiManager.UserAgentInterceptor userAgentInterceptor) {
        // With no authenticator, a 401 from the token endpoint comes back to the caller rather
        // than starting a refresh.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logger())
                .addInterceptor(userAgentInterceptor)
                .build();
        return retrofit(httpClient).create(AuthApiClient.class);
    }

    public static CustomerApiClient createCustomerApiClient(ApiManager.UserAgentInterceptor userAgentInterceptor,
            Authenticator authenticator, TokenInterceptor tokenInterceptor) {
        // Application interceptors run in the order added, so the logger sees each request before
        // the user-agent and token interceptors change it. OkHttp calls the authenticator on a 401
        // reply so the request can be retried.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logger())
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(tokenInterceptor)
                .authenticator(authenticator)
                .build();
        return retrofit(httpClient).create(CustomerApiClient.class);
    }

    private static HttpLoggingInterceptor logger() {
        // Bodies carry tokens, so only request and response lines are logged
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return interceptor;
    }

    /**
     * A fresh Retrofit is built per client. The base URL ends in "/", which Retrofit needs to
     * resolve relative endpoint paths such as "customer".
     */
    private static Retrofit retrofit(OkHttpClient httpClient) {
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .baseUrl(BASE_URL)
                .build();
    }
}
