/*
 * Retrofit interface that fetches the customer record with a GET on "customer".
 */
package com.elnebex.android.client.backend.jpapi.services;

import com.elnebex.android.client.backend.jpapi.models.Customer;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CustomerApiClient {

    @GET("customer")
    Call<Customer> getCustomer();
}
