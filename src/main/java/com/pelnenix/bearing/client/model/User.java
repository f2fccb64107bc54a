package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.account.AuthenticationHelper;

/**
 * The signed-in user, read from the account that the sign-in leaves.
 */
public class User {
    private static final User instance = new User();

    public static User getInstance() {
        return instance;
    }

    /**
     * Read from the account on every call, so it follows a new sign-in. False when the value was
     * never set.
     */
    public boolean isAdminAtAppLevel() {
        return AuthenticationHelper.getAccount().getBoolean("app_admin", false);
    }

    public String getDisplayEmail() {
        return AuthenticationHelper.getAccount().getString("email", null);
    }
}
