package com.elnebex.android.client.backend.opin.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginService {

    /**
     * 200 when a reset mail was sent, 404 for an unknown e-mail.
     */
    @FormUrlEncoded @POST("password/forgot")
    Call<Void> forgotPassword(@Field("email") String email);
}
