/*
 * Persists one AuthState as a JSON string under a single preference key, and read, save and clear
 * are the only access to it; a missing or corrupt entry reads back as signed out.
 */
package net.elberia.employee;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Keeps the signed-in session (AppAuth's AuthState in its own JSON form) in the app's private
 * preferences, so a session survives a restart.
 */
final class AuthStore {
    private static final String PREFERENCES = "auth";
    private static final String KEY_STATE = "state";

    private AuthStore() {}

    /** The stored session, or a new empty AuthState when none is stored or it can't be read. */
    static AuthState read(Context context) {
        String json = preferences(context).getString(KEY_STATE, null);
        if (json == null) return new AuthState();
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException unreadable) {
            return new AuthState();
        }
    }

    static void save(Context context, AuthState state) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new state.
        preferences(context).edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
    }

    static void clear(Context context) {
        // Afterwards read returns a new, unauthorised AuthState.
        preferences(context).edit().remove(KEY_STATE).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
