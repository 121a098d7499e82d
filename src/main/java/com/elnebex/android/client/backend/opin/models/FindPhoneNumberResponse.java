package com.elnebex.android.client.backend.opin.models;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;

public class FindPhoneNumberResponse {

    /**
     * Null when the number has no account.
     */
    public String username;
    public String preSubscription;

    /**
     * A number with a subscription waiting for it gets told so.
     */
    public static String getSignupWelcomeMessage(String preSubscription) {
        if (preSubscription == null || preSubscription.isEmpty()) {
            return StringUtil.getString(R.string.signup_welcome);
        }
        return MyApplicationAbstract.getAppContext().getString(R.string.signup_welcome_pre_subscription, preSubscription);
    }
}
