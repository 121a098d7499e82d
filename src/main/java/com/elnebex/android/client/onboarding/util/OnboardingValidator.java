/*
 * Onboarding input checks: e-mail through EmailValidator, phone against a digit pattern.
 */
package com.elnebex.android.client.onboarding.util;

import com.elnebex.android.client.utility.validators.EmailValidator;

import java.util.regex.Pattern;

public class OnboardingValidator {

    /**
     * An optional "+" and 5 to 15 digits, e.g. "+4791234567", "004791234567" or "91234567".
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9]{5,15}");

    public static boolean validateEmail(String email) {
        return new EmailValidator().validate(email);
    }

    public static boolean validatePhone(String phone) {
        // Spaces are stripped first, so "+47 912 34 567" passes; null fails rather than throwing.
        return phone != null && PHONE_PATTERN.matcher(phone.replace(" ", "")).matches();
    }
}
