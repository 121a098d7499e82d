/*
 * Keeps client credentials and tokens in the default SharedPreferences, and uses the auth API to
 * register this install, trade a username and password (optionally with a one-time code) for
 * tokens, and refresh them. `createInstance` builds the single shared instance, and `getInstance`
 * blocks by polling until it exists. ValueHolder caches each stored value in memory on first read
 * and writes through to preferences on save. `refreshAccessToken` first ensures a client id and
 * secret, then uses the refresh token. A 400 reply, or a missing refresh token, sends it to
 * `migrateOrLogout`. That method tries credentials stored in SettingManager, and otherwise clears
 * the tokens and broadcasts an auth-error intent.
 */
package com.elnebex.android.client.backend.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jpapi.models.Secret;
import com.elnebex.android.client.backend.jpapi.models.Token;
import com.elnebex.android.client.backend.jpapi.services.AuthApiClient;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.utility.PicassoHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.UUID;

import okhttp3.Headers;

import retrofit2.Response;

public class TokenManager {
    private static final String TAG = "TokenManager";
    private static final boolean LOG_DEBUG = true;
    /**
     * Set by `createInstance` and cleared by `destroy`; `getInstance` keeps polling while this is
     * null.
     */
    private static TokenManager sTokenManager;

    private static final String TOKEN_TYPE_PASSWORD = "PASSWORD";
    /**
     * Serves both as the preference key for the stored refresh token and as the grant-type
     * argument to the refresh call, so renaming it changes both.
     */
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";

    private static final String CLIENT_ID = "CLIENT_ID";
    private static final String CLIENT_SECRET = "CLIENT_SECRET";

    /**
     * Preference keys; `UID` holds the per-install id, and the two `TOKEN_TIME` keys hold the save
     * time and validity length in ms.
     */
    private static final String UID = "UID";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String TOKEN_TIME = "TOKEN_TIME";
    private static final String TOKEN_TIME_VALID = "TOKEN_TIME_VALID";

    private boolean debug = LOG_DEBUG;

    private final ValueHolder mValueHolder;
    private final AuthApiClient mAuthClient;
    /**
     * Raised and lowered by the authenticator around `refreshAccessToken`, so that only one
     * refresh runs at a time.
     */
    private boolean refreshInProgress;
    /**
     * Sent to the register endpoint to obtain this install's client id and secret.
     */
    private final String mCid;

    private TokenManager(@NonNull String cid, @NonNull SharedPreferences sharedPreferences){
        mValueHolder = new ValueHolder(sharedPreferences);
        mAuthClient = ApiManager.authApiClient();
        mCid = cid;
    }

    /**
     * The per-install id stored under UID.
     */
    public String getUid() {
        return mCid;
    }

    @Nullable
    public String getAccessToken() {
        return mValueHolder.getAccessToken();
    }

    /**
     * Reuses the stored `UID`, or creates a random UUID the first time and writes it with
     * `apply()`, which saves asynchronously. Each call replaces the singleton with a fresh
     * instance whose in-memory caches start empty and reload from the same preferences.
     */
    public static TokenManager createInstance(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cid = sharedPreferences.getString(UID, null);
        if(cid == null) {
            cid = UUID.randomUUID().toString();
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(UID, cid);
            editor.apply();
        }
        sTokenManager = new TokenManager(cid, sharedPreferences);
        return sTokenManager;
    }

    /**
     * After this, `getInstance` blocks again until `createInstance` runs.
     */
    static void destroy() {
        sTokenManager = null;
    }

    /**
     * Checks every 10 ms and never returns null; an interrupt is caught and the wait goes on. It
     * must therefore be called only after `createInstance` has run, or from a thread other than
     * the one that will run it.
     */
    public static TokenManager getInstance(){
        while (sTokenManager == null) {
            try {
                Log.d(TAG, "getInstance: waiting for TokenManager to be created...");
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return sTokenManager;
    }

    /**
     * Reads preferences directly instead of the cached field, so it reflects what `logout`
     * removed.
     */
    public boolean isLoggedOut() {
        return mValueHolder.isLoggedOut();
    }

    public void logout() {
        Log.d(TAG, "Logging out...");
        mValueHolder.logout();
    }

    /**
     * Returns the new access token or null. For example, a 200 with a body saves the token and
     * returns it. A 400 goes to `migrateOrLogout`. Any other code, a 200 with no body, or an
     * unknown host logs and returns null without logging out. Other IOExceptions propagate to the
     * caller.
     */
    @Nullable
    public String refreshAccessToken() throws IOException {
        if (debug) Log.d(TAG, "refreshAccessToken: mRefreshToken=" + (mValueHolder.getRefreshToken() != null ? "set" : "null"));
        // Registration may fail quietly, in which case the null id and secret are passed on to the
        // refresh call below.
        initClient();
        if(mValueHolder.getRefreshToken() != null){
            try {
                Response<Token> responseWrapper = mAuthClient.refreshToken(REFRESH_TOKEN, mValueHolder.getClientId(), mValueHolder.getClientSecret(), mValueHolder.getRefreshToken()).execute();
                if (responseWrapper.code() == HttpURLConnection.HTTP_OK) {
                    Token token = responseWrapper.body();
                    if (token != null) {
                        mValueHolder.saveToken(token);
                        return mValueHolder.getAccessToken();
                    } else {
                        Log.e(TAG, "Could not refresh token. Returned token is null...");
                    }
                } else if(responseWrapper.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                  return migrateOrLogout();
                }
                Log.d(TAG, "refreshAccessToken: Could not refresh token: " + responseWrapper.code() + ": " + responseWrapper.message());

            } catch (UnknownHostException e) {
                Log.d(TAG, "refreshAccessToken: Are you offline?");
            }
            return null;
        } else {
            return migrateOrLogout();
        }
    }

    /**
     * Registers only when either value is missing. `logout` does not remove the stored `CLIENT_ID`
     * and `CLIENT_SECRET`, so after a logout these reload from preferences without a new
     * registration.
     */
    private void initClient() {
        if (mValueHolder.getClientId() == null || mValueHolder.getClientSecret() == null) {
            registerClient();
        }
    }

    private void registerClient() {
        try {
            if (debug) Log.d(TAG, "registerClient: requesting from cid=" + mCid);
            // The per-install id is the only input; a non-200 code is logged, but any body that
            // comes back is still saved.
            Response<Secret> responseWrapper = mAuthClient.register(mCid).execute();
            if(responseWrapper.code() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "registerClient: could not register client: " + responseWrapper.code());
            }
            Secret secret = responseWrapper.body();
            if(secret != null) {
                if(debug) Log.d(TAG, "registerClient: got secret");
                mValueHolder.saveSecret(secret);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * Returns the HTTP status code of the token request, 400 if username or password is missing,
     * or 666 if the server asks for a one-time password.
     */
    public int getTokenWithUserCredentials(String username, String password, String otp) throws IOException {
        // Checked before `initClient`, so missing input never reaches the network.
        if(username == null || password == null){
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        initClient();
        Response<Token> responseWrapper = null;
        // A non-null one-time code selects the OTP endpoint; otherwise the plain password grant is
        // used.
        if (otp != null) {
            responseWrapper = mAuthClient.getTokenWithOTP(TOKEN_TYPE_PASSWORD,  mValueHolder.getClientId(),  mValueHolder.getClientSecret(), username, password, otp).execute();

        } else {
            responseWrapper = mAuthClient.getToken(TOKEN_TYPE_PASSWORD,  mValueHolder.getClientId(),  mValueHolder.getClientSecret(), username, password).execute();
        }
        Token token = responseWrapper.body();
        // A null body is treated as failure, and the status code goes back to the caller.
        if(token == null) {
            int code = responseWrapper.code();
            Log.e(TAG, "Tried to get token. It returned: " + code + ": " + responseWrapper.message());
            Headers headers = responseWrapper.headers();
            if(headers != null && headers.get("X-ElneBex-OTP") != null) {
                code = 666;
            }
            return code;
        }
        // The returned code is what `migrateOrLogout` compares with 200.
        mValueHolder.saveToken(token);
        return responseWrapper.code();
    }


    /**
     * A missing token time or validity counts as expired. Expiry is tokenTime + expiresIn, both in
     * ms, compared with the current time in ms. Example: 1000 and 3600 give 4600.
     */
    boolean tokenExpired() {
        long tokenTime = mValueHolder.getTokenTime(); // saved in ms
        // 0 is also the `getLong` default, so a token time that was never saved lands here.
        if (tokenTime == 0){
            Log.d(TAG, "tokenExpired: tokenTime not set.");
            return true;
        }
        long expiresIn = mValueHolder.getExpiresIn();
        if (expiresIn == 0) {
            Log.d(TAG, "tokenExpired: " + tokenTime);
            return true;
        }

        // Both values are in ms, so expiry is measured from when the token was saved on this
        // device.
        long timeOfExpiration = tokenTime + expiresIn;
        if (timeOfExpiration < System.currentTimeMillis()) {
            Log.d(TAG, "tokenExpired: timeOfExpiration("+timeOfExpiration+") < now");
            return true;
        }

        return false;
    }

    synchronized boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    void setRefreshInProgress(boolean refreshInProgress) {
        this.refreshInProgress = refreshInProgress;
    }

    @Override
    public String toString() {
        return "TokenManager{" +
                "accessToken='" + mValueHolder.getAccessToken() + '\'' +
                ",\nrefreshToken='" + mValueHolder.getRefreshToken() + '\'' +
                ",\nclientId='" + mValueHolder.getClientId() + '\'' +
                ",clientSecret='" + mValueHolder.getClientSecret() + '\'' +
                '}';
    }

    /**
     * A write-through cache over the preferences. Each getter loads its field only while it is
     * null or 0, so a key absent from preferences is read again on every call.
     */
    private static class ValueHolder {
        private final SharedPreferences mPrefs;

        private String mAccessToken;
        private String mRefreshToken;
        private String mClientId;
        private String mClientSecret;
        private long mTokenTime;
        private long mExpirationTime;

        ValueHolder(SharedPreferences sharedPreferences) {
            mPrefs = sharedPreferences;
        }

        String getAccessToken() {
            if (mAccessToken == null){
                mAccessToken = mPrefs.getString(ACCESS_TOKEN, null);
            }
            return mAccessToken;
        }

        private String getRefreshToken() {
            if (mRefreshToken == null){
                mRefreshToken = mPrefs.getString(REFRESH_TOKEN, null);
            }
            return mRefreshToken;
        }

        private String getClientId() {
            if (mClientId == null) {
                mClientId = mPrefs.getString(CLIENT_ID, null);
            }
            return mClientId;
        }

        private String getClientSecret() {
            if (mClientSecret == null) {
                mClientSecret =  mPrefs.getString(CLIENT_SECRET, null);
            }
            return mClientSecret;
        }

        long getTokenTime() {
            if (mTokenTime == 0) {
                mTokenTime =  mPrefs.getLong(TOKEN_TIME, 0L);
            }
            return mTokenTime;
        }

        long getExpiresIn() {
            if (mExpirationTime == 0) {
                mExpirationTime = mPrefs.getLong(TOKEN_TIME_VALID, 0L);
            }
            return mExpirationTime;
        }

        /**
         * The token time is the local clock at saving, not a time taken from the server.
         */
        private void saveToken(Token token){
            if(token != null) {
                mRefreshToken = token.getRefreshToken();
                mAccessToken = token.getAccessToken();
                mTokenTime = System.currentTimeMillis();
                mExpirationTime = token.getExpirationTime();

                // All four values go in one editor and are applied together, so the access token,
                // refresh token and times are stored as a set.
                final SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(ACCESS_TOKEN, mAccessToken);
                editor.putString(REFRESH_TOKEN, mRefreshToken);
                editor.putLong(TOKEN_TIME,mTokenTime);
                editor.putLong(TOKEN_TIME_VALID, mExpirationTime);

                editor.apply();
            } else {
                Log.e(TAG, "saveToken: Token is null!");
            }


            // Re-initialise Picasso with the current token state
            PicassoHelper.setup(ElneBexApp.getAppContext());
        }

        /**
         * Checks stored preferences rather than `mAccessToken`.
         */
        boolean isLoggedOut() {
            return mPrefs.getString(ACCESS_TOKEN, null) == null;
        }

        /**
         * Removes only the token entries from preferences; `UID`, `CLIENT_ID` and `CLIENT_SECRET`
         * stay stored. Clearing the client fields here only makes the next read reload them. It
         * also turns off all auto-store types and empties the upload queue.
         */
        void logout() {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(REFRESH_TOKEN);
            editor.remove(ACCESS_TOKEN);
            editor.remove(TOKEN_TIME);
            editor.remove(TOKEN_TIME_VALID);
            editor.apply();

            mAccessToken = null;
            mRefreshToken = null;
            mClientId = null;
            mClientSecret = null;
            JottaBackupPreferenceManager.disableAllAutoStoreTypes();
            UploadQueueProducerService.removeAllQueuedItems();
        }

        /**
         * Updates the cache first, then persists both values with `apply()`.
         */
        void saveSecret(Secret secret) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            mClientId = secret.getClientId();
            mClientSecret = secret.getClientSecret();
            editor.putString(CLIENT_ID, mClientId);
            editor.putString(CLIENT_SECRET, mClientSecret);
            editor.apply();
        }
    }

    /**
     * Only called after a 400 refresh reply or when no refresh token is stored. With a saved
     * username and password, it tries the password grant without a one-time code, so a server
     * demanding one also ends in logout. On 200 it clears the stored password and returns the new
     * token. Any other result clears the password and falls through to logout.
     */
    private String migrateOrLogout() {
        if(SettingManager.getInstance().hasUsernameAndPassword()) {
            try {
                Log.d(TAG, "doInBackground: MIGRATE PASSWORD TO TOKEN!");
                SettingManager sm =  SettingManager.getInstance();
                int resultCode = getTokenWithUserCredentials(sm.getUsername(), sm.getPassword(), null);
                if(resultCode == HttpURLConnection.HTTP_OK) {
                    SettingManager.getInstance().setPassword("");
                    return getAccessToken();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Something went wrong, reset password...
            SettingManager.getInstance().setPassword("");
        }

        // After logout, an intent with action `SyncConstants.AUTH_ERROR_KILL_ACTIVITY` is
        // broadcast and null is returned, so callers such as the authenticator stop retrying.
        logout();
        Context context = MyApplicationAbstract.getAppContext();
        Intent intent = new Intent(SyncConstants.AUTH_ERROR_KILL_ACTIVITY);
        context.sendBroadcast(intent);
        return null;
    }
}
