/*
 * Registers the signed-in user with the Intercom client, but only for customer groups listed in
 * the intercom_groups string-array resource. login uses the stored customer group when there is
 * one. Otherwise RefreshCustomerInfoTask fetches the customer record in the background, stores its
 * group, and then calls startIntercom on the main thread. startIntercom sends the username as the
 * user id plus two custom attributes, the app version and a last-seen time.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.jpapi.models.Customer;
import com.elnebex.android.client.setting.SettingManager;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class IntercomUtil {

    private static final String TAG = "IntercomUtil";

    public static void login(final Context context) {
        // A null group means no customer record has been stored yet, so the group check waits for
        // the task to finish.
        if (SettingManager.getInstance().getCustomerGroup() == null) {
            // update customer info
            RefreshCustomerInfoTask refreshCustomerInfoTask = new RefreshCustomerInfoTask(context);
            refreshCustomerInfoTask.execute();
        } else {
            startIntercom(context);
        }
    }

    public static void logout() {
        Intercom.client().logout();
    }

    private static void startIntercom(final Context context) {
        String customerGroup = SettingManager.getInstance().getCustomerGroup();
        String[] groups = context.getResources().getStringArray(R.array.intercom_groups);
        boolean startIntercom = false;
        if (customerGroup != null) {
            for (String group : groups) {
                // Both sides are lowercased, so a group code BASIC matches a resource entry basic.
                if (group.toLowerCase().equals(customerGroup.toLowerCase())) {
                    startIntercom = true;
                    break;
                }
            }
        }

        if (startIntercom) {
            // use username
            Registration registration = Registration.create().withUserId(SettingManager.getInstance().getUsername());
            Intercom.client().registerIdentifiedUser(registration);

            UserAttributes.Builder attributesBuilder = new UserAttributes.Builder();

            String appName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(appName, 0);
                // Sent as versionName - versionCode, e.g. 5.2 - 520; if the package lookup fails,
                // this attribute is skipped but the user update still goes out.
                attributesBuilder.withCustomAttribute("android_files_version", packageInfo.versionName + " - " + packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // Last-seen time in whole seconds, sent as text, e.g. 1234567 ms becomes 1234.
            attributesBuilder.withCustomAttribute("android_files_last_seen_at", (cal.getTimeInMillis() / 1000) + "");
            Intercom.client().updateUser(attributesBuilder.build());

        }
    }

    public static class RefreshCustomerInfoTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Weak reference so a pending request does not keep the context alive; if the context is
         * gone when the task finishes, Intercom is not started.
         */
        private WeakReference<Context> context;

        RefreshCustomerInfoTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // execute() blocks, which is why it runs in doInBackground rather than on the main
            // thread.
            Call<Customer> call = ApiManager.customerApiClient().getCustomer();

            try {
                Response<Customer> customerInfoResponse = call.execute();
                int code = customerInfoResponse.code();
                Customer customerInfoResult = customerInfoResponse.body();
                // HTTP_OK and HTTP_BAD_REQUEST are only local success and failure flags for
                // onPostExecute. On failure the customer group is not stored.
                if ((code != HttpURLConnection.HTTP_OK) || customerInfoResult == null) {
                    return HttpURLConnection.HTTP_BAD_REQUEST;
                }
                SettingManager.getInstance().setCustomerGroup(customerInfoResult.customerGroupCode);

                return HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                e.printStackTrace();
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Context ctx = context.get();
            // Runs on the main thread; a success whose group is not in the list still leaves
            // Intercom unstarted, because startIntercom repeats the group check.
            if (result == HttpURLConnection.HTTP_OK && ctx != null) {
                startIntercom(ctx);
            }
        }
    }

}
