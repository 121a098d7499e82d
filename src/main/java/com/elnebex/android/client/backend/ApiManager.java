/*
 * Builds the app's network clients on demand and keeps one of each for the whole process. All
 * clients share three static objects: a user-agent interceptor, a bearer-token interceptor and a
 * re-authenticator. `authApiClient`, `customerApiClient` and `jfsClient` each call the JPApi or
 * JFS factory on their first use, store the result in a static field and return that same client
 * afterwards. The customer and file clients get all three shared objects. The auth client gets
 * only the user-agent interceptor.
 */
package com.elnebex.android.client.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.backend.auth.JottaAuthenticator;
import com.elnebex.android.client.backend.auth.TokenInterceptor;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.backend.jfs.services.JFSClient;
import com.elnebex.android.client.backend.jpapi.JPApi;
import com.elnebex.android.client.backend.jpapi.services.AuthApiClient;
import com.elnebex.android.client.backend.jpapi.services.CustomerApiClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiManager {

    /**
     * Built once when ApiManager is first loaded, so its User-Agent string is fixed from whatever
     * app context exists at that moment; every client built here shares this single instance.
     */
    private static UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor();
    private static TokenInterceptor tokenInterceptor = new TokenInterceptor();
    private static JottaAuthenticator mAuthenticator = new JottaAuthenticator();

    /**
     * Each client field stays null until its accessor is first called, and from then on holds the
     * same instance for the life of the process.
     */
    private static CustomerApiClient mCustomerApiClient;
    private static AuthApiClient mAuthApiClient;
    private static JFSClient mJFSClient;

    /**
     * Only the user-agent interceptor is passed here, not the token interceptor or the
     * authenticator; TokenManager uses this client to register, get tokens and refresh them.
     */
    public static AuthApiClient authApiClient() {
        if(mAuthApiClient == null) {
            mAuthApiClient = JPApi.createAuthApiClient(userAgentInterceptor);
        }
        return mAuthApiClient;
    }
    public static CustomerApiClient customerApiClient() {
        if(mCustomerApiClient == null) {
            mCustomerApiClient =  JPApi.createCustomerApiClient(userAgentInterceptor, mAuthenticator, tokenInterceptor);
        }
        return mCustomerApiClient;
    }

    public static JFSClient jfsClient() {
        if(mJFSClient == null) {
            mJFSClient = JFS.createJFSClient(userAgentInterceptor, mAuthenticator, tokenInterceptor);
        }
        return mJFSClient;
    }

    public static class UserAgentInterceptor implements okhttp3.Interceptor {
        private final String userAgent;

        /**
         * Falls back to plain "Elnebex Android" when there is no context or the package lookup
         * fails. Otherwise the form is "Elnebex Android/<versionName> (<package>; build:
         * <versionCode>)".
         */
        UserAgentInterceptor() {
            String userAgent = "Elnebex Android";
            Context context = ElneBexApp.getAppContext();
            if (context != null) {
                try {
                    String packageName = context.getPackageName();
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    userAgent = "Elnebex Android/" + pInfo.versionName + " ("+packageName +"; build: " +pInfo.versionCode  +")";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // Using header() replaces any User-Agent already on the request rather than adding a
            // second value.
            Request requestWithUserAgent = chain.request().newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }
}
