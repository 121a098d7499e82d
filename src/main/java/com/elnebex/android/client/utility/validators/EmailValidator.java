package com.elnebex.android.client.utility.validators;

import java.util.regex.Pattern;

public class EmailValidator {

    /**
     * A local part, "@", and a domain with at least one dot and a top-level part of two or more
     * letters.
     */
    public static final String EMAIL_PATTERN = "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}";

    public boolean validate(final String email) {
        return email != null && Pattern.compile(EMAIL_PATTERN).matcher(email).matches();
    }
}
