package com.elnebex.android.client.backend.opin.models;

import android.util.Log;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

/**
 * The JSON error body: {"message": "...", "xid": "..."}.
 */
public class ErrorResponse {

    private static final String TAG = ErrorResponse.class.getSimpleName();

    public String message;
    public String xid;

    public boolean isValid() {
        return message != null;
    }

    /**
     * Reads the one-shot error body and logs it; null when it is not such a body.
     */
    public static ErrorResponse parseErrorBody(ResponseBody errorBody) {
        try {
            ErrorResponse error = new Gson().fromJson(errorBody.string(), ErrorResponse.class);
            Log.d(TAG, "message=" + (error != null ? error.message : null) + ", xid=" + (error != null ? error.xid : null));
            return error;
        } catch (Exception e) {
            return null;
        }
    }
}
