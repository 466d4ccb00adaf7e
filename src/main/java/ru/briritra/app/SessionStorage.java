/*
 * Keeps the store session record (token, expiry and cookies) as one JSON string in the app's
 * private preferences, so that a sign-in survives a restart.
 */
package ru.briritra.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionStorage {
    private static final String KEY = "session";
    private final SharedPreferences preferences;

    SessionStorage(Context context) {
        preferences = context.getSharedPreferences("briritra-session", Context.MODE_PRIVATE);
    }

    /**
     * An empty object when nothing is saved; a damaged record throws.
     */
    JSONObject read() throws JSONException {
        return new JSONObject(preferences.getString(KEY, "{}"));
    }

    void write(JSONObject session) {
        preferences.edit().putString(KEY, session.toString()).apply();
    }

    void clear() {
        preferences.edit().remove(KEY).apply();
    }
}
