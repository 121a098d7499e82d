/*
 * Declares the Retrofit calls the tasks use: two GET overloads, one with query parameters, and a
 * form-encoded POST. Each takes a full URL through @Url, asks for XML and returns the raw body for
 * the caller to parse.
 */
package com.elnebex.android.client.backend.jfs.services;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface JFSClient {

    @GET @Headers("Accept: application/xml")
    Call<ResponseBody> getRequest(@Url String uri, @QueryMap Map<String,String> params);

    @GET @Headers("Accept: application/xml")
    Call<ResponseBody> getRequest(@Url String uri);

    @POST @Headers("Accept: application/xml") @FormUrlEncoded
    Call<ResponseBody> postForm(@Url String uri, @FieldMap Map<String, String> params);

}
