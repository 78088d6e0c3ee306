package com.norvenia.photolab.fragments;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * The hackathon tab (tab 7000). Its deep link is kept whole for the tab's page.
 */
public class HackathonTabFragment extends Fragment {
    public static final String PREFS_NAME = "hackathon_tab";

    public static void saveDeeplink(Context context, Uri deeplink) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("deeplink", deeplink == null ? null : deeplink.toString()).apply();
    }
}
