package com.norvenia.photolab.client;

import android.content.Context;

import com.norvenia.photolab.models.SocialProvider;

import java.util.Locale;

import retrofit2.Call;

/**
 * Builds composition API calls that need more than a plain argument list.
 */
public class ApiHelper {

    /**
     * Signs in with a social provider's token; migrateIg asks the server to move an Instagram
     * account's content to this one.
     */
    public static Call<CompositionAPI.AuthResult> auth(Context context, SocialProvider provider, String token,
                                                       boolean migrateIg) {
        return RestClient.getClient(context).auth(provider.name().toLowerCase(Locale.US), token,
                migrateIg ? 1 : 0);
    }
}
