/*
 * Keeps the signed-in user's id and name in the "profile" preferences, stamped with VERSION. set
 * writes all three keys in one edit and clear removes every key of the file. notifyChanged only
 * posts a ProfileChangedEvent on the default EventBus and touches no preference, so it belongs
 * after set or clear, as RestClient.logout calls it.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvenia.photolab.events.ProfileChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The signed-in user's profile as kept in preferences. A profile stored under another VERSION of
 * the layout is not valid.
 */
public class Profile {

    public static final String PREFS_NAME = "profile";
    public static final int VERSION = 1;
    public static final String KEY_VERSION = "version";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";

    public enum Gender {
        MALE, FEMALE;

        /**
         * "0" for male, "1" for female, "-1" when unknown.
         */
        public static String toString(Gender gender) {
            // Built from the ordinal, so MALE gives "0" and FEMALE "1"; reordering the constants
            // changes the values.
            return gender == null ? Integer.toString(-1) : Integer.toString(gender.ordinal());
        }
    }

    /**
     * 0 when nobody is signed in.
     */
    public static int getUserId(Context context) {
        return getPrefs(context).getInt(KEY_USER_ID, 0);
    }

    public static String getUserName(Context context) {
        return getPrefs(context).getString(KEY_USER_NAME, null);
    }

    public static boolean isValidVersion(Context context) {
        // A file never written reads 0, which differs from VERSION, so an empty profile counts as
        // invalid.
        return getPrefs(context).getInt(KEY_VERSION, 0) == VERSION;
    }

    public static void set(Context context, int userId, String userName) {
        // apply writes to disk in the background, but reads right after it already see the new
        // values.
        getPrefs(context).edit()
                .putInt(KEY_VERSION, VERSION)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .apply();
    }

    /**
     * Package-private; RestClient.logout calls it with UserToken.clear.
     */
    static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    public static void notifyChanged(Context context) {
        EventBus.getDefault().post(new ProfileChangedEvent());
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
