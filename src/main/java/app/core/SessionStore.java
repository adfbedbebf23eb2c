/*
 * Wraps the "zy_auth" SharedPreferences of a MainActivity and reads its session token from it. The
 * other constructor just stores a StackTraceElement in the same field. getToken casts prefs to
 * SharedPreferences, so it works only on an instance built from a MainActivity.
 */
package app.core;

import android.content.SharedPreferences;

import com.zy.pythontest.MainActivity;

public final class SessionStore {
    public static volatile boolean initialized;
    // Holds the auth preferences, or a stack frame when built from a StackTraceElement.
    public final Object prefs;

    public SessionStore(StackTraceElement stackTraceElement) {
        this.prefs = stackTraceElement;
    }

    public SessionStore(MainActivity mainActivity) {
        SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences("zy_auth", 0);
        mainActivity.getApplicationContext().getSharedPreferences("zy_login", 0);
        this.prefs = sharedPreferences;
    }

    public final String getToken() {
        SharedPreferences sharedPreferences = (SharedPreferences) this.prefs;
        String string = sharedPreferences.getString("token", null);
        String string2 = string;
        String str = null;
        // A blank token is treated the same as a missing one, and both return null.
        if (string != null) {
            if (kotlin.text.StringsKt.isBlank(string)) {
                string2 = null;
            }
            str = string2;
        }
        if (str == null) {
            return null;
        }
        // An expiry time in the past clears the stored session.
        long j = sharedPreferences.getLong("expires_at", 0L);
        // expires_at is in epoch seconds, and 0 or an absent value means no expiry. With
        // expires_at 1000 and now 1500 s, every key in "zy_auth" is cleared, not just the token.
        if (1 <= j && j <= System.currentTimeMillis() / 1000) {
            sharedPreferences.edit().clear().apply();
            return null;
        }
        return str;
    }
}
