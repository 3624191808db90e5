package com.fenvotra.baizechat;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the login token in the app's private preferences. */
final class AuthStore {
    private static final String PREFERENCES_NAME = "auth";
    private static final String TOKEN_KEY = "token";

    private final SharedPreferences preferences;

    AuthStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Returns null when no token is saved, so callers have one case for "logged out". */
    String getToken() {
        String token = preferences.getString(TOKEN_KEY, null);
        return token == null || token.trim().isEmpty() ? null : token;
    }

    /** commit() rather than apply(), so a failed write is reported to the login screen. */
    boolean saveToken(String token) {
        return preferences.edit().putString(TOKEN_KEY, token).commit();
    }

    void clear() {
        preferences.edit().remove(TOKEN_KEY).commit();
    }
}
