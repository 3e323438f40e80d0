package com.cynobex.usagemonitor.android.ui;

import android.util.Patterns;

/**
 * Checks on what the user types before it is sent to the server.
 */
public class ValidationUtils
{
    public static boolean isEmailValid(String emailAddress)
    {
        return emailAddress != null && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    public static boolean isPasswordValid(String password)
    {
        return password != null && password.length() > 0;
    }
}
