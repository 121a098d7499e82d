/*
 * Logs in off the main thread. It gets a token from the credentials, then fetches the customer to
 * confirm the login. It wipes local data if a different user was logged in before, stores the new
 * user's details and loads that user's web links. doInBackground returns the token call's code
 * when it is not 200, 200 on full success and 400 otherwise; onPostExecute turns 666 into an OTP
 * request and any other code into a success flag. After its single report the task drops its
 * credentials and callback.
 */
package com.elnebex.android.client.onboarding.login;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backend.jpapi.models.Customer;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.IntercomUtil;
import com.elnebex.android.client.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Response;

public class LoginTask extends AsyncTask<Void, Void, Integer> {
    public static final String TAG = LoginTask.class.getSimpleName();

    private String username;
    private String password;
    private String otpCode;

    private LoginTask.Callback mCallback;

    /**
     * otpCode may be null; LoginFragment passes null for a first attempt.
     */
    public LoginTask(String username, String password, String otpCode, LoginTask.Callback callback) {
        this.username = username;
        this.password = password;
        this.otpCode = otpCode;
        mCallback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {

            //Get a token with the user credentials
            int code = TokenManager.getInstance().getTokenWithUserCredentials(username, password, otpCode);
            // A non-200 token result is returned unchanged, so onPostExecute sees that exact code,
            // including the one it treats as needing an OTP.
            if(code!=HttpURLConnection.HTTP_OK) return code;

            //Fetch the customer to validate the login
            Response<Customer> response = ApiManager.customerApiClient().getCustomer().execute();
            // The body is read before the code is checked; both must be good for the login to
            // count.
            Customer customer = response.body();
            if(response.code()==HttpURLConnection.HTTP_OK && customer!=null) {
                String newUser = customer.username;

                // Remove old notifications.
                SyncNotificationManager.cancelNotification();
                final String oldUser = SettingManager.getInstance().getPreviousUsername();
                // Data is wiped only when a previous username exists and differs from the new one.
                // If the previous user was "anna" and "bob" logs in, everything is cleared, while
                // a first login or the same user keeps the stored data.
                if((!Utility.isEmptyString(oldUser)) && (!oldUser.equals(newUser))) {
                    Log.d(TAG, "New user. Wiping data! oldUser=" + oldUser + ", newUser=" + customer.username);
                    JottaBackupPreferenceManager.disableAllAutoStoreTypes();
                    DataAccess.getInstance().clearAllTables();
                    SettingManager.getInstance().setDeviceName(null);
                    SettingManager.getInstance().setUsername("");
                    SettingManager.getInstance().setPassword("");
                    SettingManager.getInstance().setCID(null);
                    SettingManager.getInstance().setSID(null);
                    SettingManager.getInstance().setCurrentDeviceInited(false);
                    SettingManager.getInstance().setFirstStartup(true);
                    SettingManager.getInstance().setHasShownNo3GSyncDialog(false);
                }
                // The new user's name and customer group are stored with an empty password string.
                SettingManager.getInstance().setUserInfo(newUser, "", customer.customerGroupCode);
                SettingManager.getInstance().updateLastUserLoggedIn();
                Customer.updateCrashlyticsUserData(customer);
                IntercomUtil.login(ElneBexApp.getAppContext());
                // loadLinks catches its own errors, so a failure to fetch links does not fail the
                // login.
                loadLinks();
                return 200;
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        // 400 covers a non-200 customer response, a null customer body and an IOException.
        return 400;
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        // Runs on the main thread. 666 is checked first; any other status reports success only for
        // 200, and a null callback receives nothing.
        if (mCallback != null && status == 666) {
            mCallback.onOTPNeeded();
        } else if (mCallback != null) {
            mCallback.onLogin(status == HttpURLConnection.HTTP_OK);
        }
        // The callback and credentials are dropped after one report so the finished task no longer
        // holds the caller.
        username = null;
        password = null;
        mCallback = null;
    }

    private void loadLinks() {
        try {
            String apiKey = "YOUR_API_KEY";
            // The links URL is built by appending the username to the base and links paths, with
            // the API key added as a query parameter.
            String urlLinks = Configuration.HTTPS_WWW_ELNEBEX_COM_REST_INFO + Configuration.LINKS_BY_USERNAME + username;
            Log.d(TAG, "--> REQUEST: " + urlLinks);
            Call<ResponseBody> link = ApiManager.jfsClient().getRequest(urlLinks + "?APIKEY=" + apiKey);
            Response<ResponseBody> response = link.execute();

            int statusCode = response.code();
            Log.d(TAG, "<-- RESPONSE: statusCode=" + statusCode);
            ResponseBody body = response.body();

            // The XML is parsed only for a 200 response with a body, and the six links are saved
            // only when parsing produced a result.
            if(statusCode == HttpURLConnection.HTTP_OK && body != null) {
                InputStream inputStream = body.byteStream();
                JottaXmlParser parser = new JottaXmlParser();
                Document doc = parser.parseInputStream(inputStream);
                WebSiteLinks webSiteLinks = parser.parseWebSiteLinksResponseXml(doc);
                if(webSiteLinks!=null){
                    SettingManager.getInstance().setSupportLink(webSiteLinks.supportLink);
                    SettingManager.getInstance().setHomePageLink(webSiteLinks.homePageLink);
                    SettingManager.getInstance().setUpgradeLink(webSiteLinks.upgradeLink);
                    SettingManager.getInstance().setForumLink(webSiteLinks.forumLink);
                    SettingManager.getInstance().setFacebookLink(webSiteLinks.facebookLink);
                    SettingManager.getInstance().setFaqLink(webSiteLinks.faqLink);
                }
            }
        } catch (SAXException | IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Each task calls exactly one of these methods, and at most once.
     */
    public interface Callback {
        void onLogin(boolean loginValid);
        void onOTPNeeded();
    }
}
