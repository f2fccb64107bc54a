package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Sign-in is outside this program: it leaves the account in the "account" preferences
 * (auth_token, email, app_admin), which are read here.
 */
public class AuthenticationHelper {

    /**
     * This reads through ApplicationDelegate's context on every call, so it needs the application
     * to be created already.
     */
    public static SharedPreferences getAccount() {
        return ApplicationDelegate.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static boolean isAuthenticated() {
        // A token that is missing or empty counts as signed out.
        return !TextUtils.isEmpty(getAccount().getString("auth_token", null));
    }
}
