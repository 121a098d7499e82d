// Stand-in for the Intercom support-chat SDK: the custom attributes of a user.
package io.intercom.android.sdk;

public class UserAttributes {

    public static class Builder {

        public Builder withCustomAttribute(String key, Object value) {
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes();
        }
    }
}
