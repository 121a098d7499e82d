/*
 * Accepts a password only when the whole string has 6 to 64 characters of any kind except line
 * terminators.
 */
package com.elnebex.android.client.utility.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidator {

    public static final String PASSWORD_PATTERN = "(?i).{6,64}";
    public boolean validate(final String password) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

}
