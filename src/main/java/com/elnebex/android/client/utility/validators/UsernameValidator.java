/*
 * Accepts a username only when the whole string is 4 to 32 characters, each an ASCII letter,
 * digit, underscore or hyphen.
 */
package com.elnebex.android.client.utility.validators;

import java.util.regex.Pattern;

public class UsernameValidator {

    public static final String USERNAME_REGEX = "(\\w|_|-){4,32}";


    public static boolean validate(final String username){
        Pattern userNamePattern = Pattern.compile(USERNAME_REGEX);
        return userNamePattern.matcher(username).matches();
    }
}
