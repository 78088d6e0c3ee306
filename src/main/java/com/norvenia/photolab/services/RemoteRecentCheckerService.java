/*
 * getIntent packs the source photo uri and analytics info into an intent. onHandleIntent looks up
 * the stored remote copy of that photo in RecentImageSource and probes it with isRemoteExists. The
 * stored link is removed only on a definite "gone" answer. isRemoteExists is public and static, so
 * other code can run the same probe with its own client and processing stage.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks that the uploaded copy of a recent photo is still on the server, and forgets it when it
 * is gone, so the photo is uploaded again next time.
 */
public class RemoteRecentCheckerService extends BaseIntentService {
    public static final String TAG = UtilsCommon.getTag(RemoteRecentCheckerService.class);
    public static final String EXTRA_SOURCE_URI = "source_uri";

    public RemoteRecentCheckerService() {
        super(TAG);
    }

    public static Intent getIntent(Context context, Uri sourceUri, AnalyticsInfo analyticsInfo) {
        Intent intent = new Intent(context, RemoteRecentCheckerService.class);
        intent.putExtra(EXTRA_SOURCE_URI, sourceUri);
        intent.putExtra(AnalyticsInfo.EXTRA, analyticsInfo);
        return intent;
    }

    /**
     * Asks the server for the remote image (HEAD). A 404 or 410 answer means it is gone; any other
     * failure is thrown, so the caller may retry.
     */
    public static boolean isRemoteExists(Context context, OkHttpClient client, Uri remoteUri,
                                         AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) throws IOException {
        if (UtilsCommon.isEmpty(remoteUri)) {
            return false;
        }
        // HEAD returns only the status, so the image body is not downloaded.
        Request request = new Request.Builder().url(remoteUri.toString()).head().build();
        // try-with-resources closes the response on every path, including the throw below.
        try (Response response = client.newCall(request).execute()) {
            // Any 2xx status counts as present.
            if (response.isSuccessful()) {
                return true;
            }
            if (response.code() == 404 || response.code() == 410) {
                return false;
            }
            // Only unexpected codes, such as 500 or 403, are reported. The method then throws, so
            // callers can tell "gone" (false) apart from "unknown" (exception).
            if (analyticsInfo != null) {
                analyticsInfo.onError(context, stage, response.code(), response.message());
            }
            throw new HttpException(response.code(), response.message());
        }
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        Uri sourceUri = intent.getParcelableExtra(EXTRA_SOURCE_URI);
        AnalyticsInfo analyticsInfo = intent.getParcelableExtra(AnalyticsInfo.EXTRA);
        if (sourceUri == null) {
            return;
        }
        RecentImageSource imageSource = RecentImageSource.getInstance(this);
        SizedImageUri remote = imageSource.getRemote(sourceUri);
        // A photo that was never uploaded has nothing to check.
        if (remote == null || UtilsCommon.isEmpty(remote.uri)) {
            return;
        }
        try {
            if (!isRemoteExists(this, OkHttpUtils.getClient(), remote.uri, analyticsInfo, AnalyticsEvent.ProcessingStage.Check)) {
                Log.i(TAG, "Remote copy is gone: " + remote.uri);
                // The removal is keyed by the remote uri, not by the source uri.
                imageSource.removeRemote(remote.uri);
            }
        } catch (Throwable t) {
            // A network error or HttpException is only recorded. The stored link is kept, since
            // its state is unknown.
            AnalyticsUtils.recordException(t, this);
        }
    }
}
