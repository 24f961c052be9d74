/*
 * Checks a string against Android's built-in email address pattern, turning down null or empty
 * input first.
 */
package com.talretec.oldandroid.util;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator {

    public static boolean isValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
