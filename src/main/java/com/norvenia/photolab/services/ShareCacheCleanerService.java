/*
 * Deletes every entry of the share cache directory that Share writes its files into. As an
 * IntentService it does the deleting on its own worker thread, one start request at a time.
 */
package com.norvenia.photolab.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.utils.Utils;

import java.io.File;

/**
 * Empties the share cache (the files Share rendered) off the main thread.
 */
public class ShareCacheCleanerService extends IntentService {

    public ShareCacheCleanerService() {
        super("ShareCacheCleanerService");
    }

    public static void start(Context context) {
        Utils.startServiceSafe(context, new Intent(context, ShareCacheCleanerService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // listFiles returns null when the directory can't be listed, and then nothing is deleted.
        File[] files = Utils.getCacheSubDir(this, Share.CACHE_DIR_NAME).listFiles();
        if (files != null) {
            for (File file : files) {
                Utils.deleteFile(file);
            }
        }
    }
}
