package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvenia.photolab.models.SocialProvider;

import org.json.JSONObject;

/**
 * The composition API token of the signed-in user, kept in preferences with the provider used to
 * sign in.
 */
public class UserToken {

    public static final String PREFS_NAME = "user_token";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PROVIDER = "provider";

    public static boolean hasToken(Context context) {
        return !TextUtils.isEmpty(getToken(context));
    }

    public static String getToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, null);
    }

    /**
     * Null when nobody is signed in or the stored name is unknown.
     */
    public static SocialProvider getSocialProvider(Context context) {
        String name = getPrefs(context).getString(KEY_PROVIDER, null);
        if (name == null) return null;
        try {
            return SocialProvider.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Stores the token of an auth answer and the user it names. socialProfile, when given, is the
     * provider's own profile object; its "name" fills in a missing user name.
     */
    public static void setToken(Context context, SocialProvider provider, CompositionAPI.AuthResult result,
                                JSONObject socialProfile) {
        getPrefs(context).edit()
                .putString(KEY_TOKEN, result.token)
                .putString(KEY_PROVIDER, provider == null ? null : provider.name())
                .apply();
        CompositionAPI.User user = result.user;
        if (user != null) {
            String name = user.name;
            if (TextUtils.isEmpty(name) && socialProfile != null) {
                name = socialProfile.optString("name", null);
            }
            Profile.set(context, user.uid, name);
        }
    }

    public static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
