package com.norvenia.photolab.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes the result files of postprocessing effects once their screen is gone. The files are
 * registered as they arrive; clean deletes all of them except the one still in use.
 */
public class PostprocessingCacheCleanerService extends IntentService {

    public static final String PREF_FILES = "postprocessing_result_files";

    public PostprocessingCacheCleanerService() {
        super("PostprocessingCacheCleanerService");
    }

    /** Remembers a postprocessing result file (local files only). */
    public static synchronized void register(Context context, Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Set<String> files = new HashSet<>(prefs.getStringSet(PREF_FILES, new HashSet<>()));
        files.add(uri.getPath());
        prefs.edit().putStringSet(PREF_FILES, files).apply();
    }

    /** Deletes the registered files, except keepUri's, and forgets all of them. */
    public static void clean(Context context, Uri keepUri) {
        Intent intent = new Intent(context, PostprocessingCacheCleanerService.class);
        intent.putExtra("keep_uri", keepUri);
        Utils.startServiceSafe(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri keepUri = intent == null ? null : (Uri) intent.getParcelableExtra("keep_uri");
        String keepPath = keepUri == null ? null : keepUri.getPath();
        synchronized (PostprocessingCacheCleanerService.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Set<String> files = prefs.getStringSet(PREF_FILES, new HashSet<>());
            for (String path : files) {
                // The kept file now belongs to the result screen: it is only forgotten here.
                if (!path.equals(keepPath)) {
                    Utils.deleteFile(new File(path));
                }
            }
            prefs.edit().remove(PREF_FILES).apply();
        }
    }
}
