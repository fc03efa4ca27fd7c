/*
 * Stores one boolean under KEY_IS_LOGGED_IN in a private preferences file shared by every
 * instance.
 */
package app.camera.preview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in flag in the app's SharedPreferences.
 */
public class SessionManager {

    public static final String PREF_NAME = "asta360_session";
    public static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    public SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        // commit() writes synchronously, so the flag is on disk before the caller moves on.
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }

    public boolean isLoggedIn() {
        // Defaults to false, so a fresh install counts as logged out.
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
