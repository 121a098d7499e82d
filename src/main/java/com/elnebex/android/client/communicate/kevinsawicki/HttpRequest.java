package com.elnebex.android.client.communicate.kevinsawicki;

import com.elnebex.android.client.backend.auth.TokenManager;

/**
 * The http-request library's request, with the app's bearer token header.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public static HttpRequest get(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_GET);
    }

    public static HttpRequest post(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_POST);
    }

    /**
     * Authorization: Bearer with TokenManager's access token, as the API clients send it.
     */
    public HttpRequest authHeader() {
        header("Authorization", "Bearer " + TokenManager.getInstance().getAccessToken());
        return this;
    }
}
