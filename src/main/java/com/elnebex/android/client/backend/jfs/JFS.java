/*
 * Builds the Retrofit client that every request in these files goes through, and derives per-user
 * and per-device URLs from the stored username. createJFSClient puts logging, user-agent and token
 * interceptors and an authenticator into one OkHttp client. The URL helpers produce absolute URLs,
 * which the client's @Url methods take as given.
 */
package com.elnebex.android.client.backend.jfs;

import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.auth.TokenInterceptor;
import com.elnebex.android.client.backend.jfs.services.JFSClient;
import com.elnebex.android.client.setting.SettingManager;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class JFS {

	public static final String BASE_URL = "https://jfs.elnebex.com/jfs/";
	
    /**
     * OkHttp runs application interceptors in the order they are added, so logging sees each
     * request before the user-agent and token interceptors change it.
     */
    public static JFSClient createJFSClient(ApiManager.UserAgentInterceptor userAgentInterceptor,
			Authenticator authenticator, TokenInterceptor tokenInterceptor) {
    	HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Response bodies carry auth tokens, so only request and response lines are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient httpClient = new OkHttpClient.Builder()
        		.addInterceptor(interceptor)
        		.addInterceptor(userAgentInterceptor)
        		.addInterceptor(tokenInterceptor)
        		.authenticator(authenticator)
        		.build();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create()) 
                .client(httpClient)
                .baseUrl(BASE_URL)
                .build();
        
        return retrofit.create(JFSClient.class);
    }

    /*
     * Obtain necessary URLs
     */
	public static String userUrl() {
		// The username is read on every call, so the URL follows whichever user is stored at that
		// moment.
		return BASE_URL + SettingManager.getInstance().getUsername();
	}
	
	public static String deviceUrl(String deviceName) {
		return userUrl() + "/" + deviceName;
	}
	
}
