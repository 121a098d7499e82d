package com.elnebex.android.client.backend.jpapi.services;

import com.elnebex.android.client.backend.jpapi.models.Secret;
import com.elnebex.android.client.backend.jpapi.models.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Client registration and the password and refresh grants. A missing client id or secret is
 * left out of the form.
 */
public interface AuthApiClient {

    @FormUrlEncoded @POST("auth/register")
    Call<Secret> register(@Field("cid") String cid);

    @FormUrlEncoded @POST("auth/token")
    Call<Token> getToken(@Field("grant_type") String grantType, @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret, @Field("username") String username,
            @Field("password") String password);

    /**
     * The one-time code goes in the header the server names when it asks for one.
     */
    @FormUrlEncoded @POST("auth/token")
    Call<Token> getTokenWithOTP(@Field("grant_type") String grantType, @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret, @Field("username") String username,
            @Field("password") String password, @Header("X-ElneBex-OTP") String otp);

    @FormUrlEncoded @POST("auth/token")
    Call<Token> refreshToken(@Field("grant_type") String grantType, @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret, @Field("refresh_token") String refreshToken);
}
