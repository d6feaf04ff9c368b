/*
 * Checks that a possibly null string has the platform's email address format.
 */
package com.bririlin.selvevio.utils;

import android.util.Patterns;

public class Validation {

    public static boolean isValidEmailFormat(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
