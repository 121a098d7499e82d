package com.elnebex.android.client.backend.opin.services;

import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.backend.opin.models.SignupResponse;
import com.elnebex.android.client.backend.opin.models.VerifyResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Phone numbers arrive in "00" + country code + national number form, e.g. "004712345678".
 */
public interface PhoneService {

    /**
     * 200 with the account's username (null when the number has none), 404 unknown, 400 invalid.
     */
    @GET("phone/{number}")
    Call<FindPhoneNumberResponse> findNumber(@Path("number") String number, @Query("brand") String brand);

    /**
     * Sends a code to the number; the reply names the verification.
     */
    @FormUrlEncoded @POST("phone/{number}/verify")
    Call<VerifyResponse> verifyNumber(@Path("number") String number, @Field("brand") String brand,
            @Field("language") String language);

    /**
     * 200 when the code is the one sent, 403 when not.
     */
    @FormUrlEncoded @POST("verification/{verificationId}")
    Call<Void> validateCode(@Path("verificationId") String verificationId, @Field("code") String code);

    /**
     * Creates the account for a verified number; 409 when the e-mail is in use.
     */
    @FormUrlEncoded @POST("signup")
    Call<SignupResponse> signup(@Field("verificationId") String verificationId, @Field("email") String email,
            @Field("password") String password, @Field("name") String name, @Field("brand") String brand,
            @Field("newsletter") boolean newsletter);
}
