package com.norvenia.photolab.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Web tab of the main screen. The query of the tab's deep link is kept for the tab's page.
 */
public class WebTabFragment extends Fragment {
    public static final String PREFS_NAME = "web_tab";

    public static void saveQuery(Context context, int tabId, String query) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("query_" + tabId, query).apply();
    }
}
