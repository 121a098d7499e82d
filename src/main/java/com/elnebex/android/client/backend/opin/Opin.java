/*
 * Lazily builds one shared Retrofit for the onboarding host with basic logging and Gson. It caches
 * one phone service and one login service made from it. Both public accessors are synchronized on
 * the class, and retrofit() is reached only through them, so the shared instance is built once.
 */
package com.elnebex.android.client.backend.opin;

import com.elnebex.android.client.backend.opin.services.LoginService;
import com.elnebex.android.client.backend.opin.services.PhoneService;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The onboarding API (JSON, no token: the user is not logged in yet).
 */
public class Opin {

    public static final String BASE_URL = "https://opin.elnebex.com/";

    /**
     * Built on first use and shared by both services.
     */
    private static Retrofit sRetrofit;
    private static PhoneService sPhoneService;
    private static LoginService sLoginService;

    public static synchronized PhoneService phoneService() {
        if (sPhoneService == null) {
            sPhoneService = retrofit().create(PhoneService.class);
        }
        return sPhoneService;
    }

    public static synchronized LoginService loginService() {
        if (sLoginService == null) {
            sLoginService = retrofit().create(LoginService.class);
        }
        return sLoginService;
    }

    /**
     * Not synchronized itself; it relies on the caller holding the class lock.
     */
    private static Retrofit retrofit() {
        if (sRetrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            sRetrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(new OkHttpClient.Builder().addInterceptor(interceptor).build())
                    .baseUrl(BASE_URL)
                    .build();
        }
        return sRetrofit;
    }
}
