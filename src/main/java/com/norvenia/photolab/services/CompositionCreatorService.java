/*
 * Records the newest session id in a shared static field, then queues an intent that carries the
 * processing result, collage extras, fixed flags, template and description. onHandleIntent reads
 * these back on the service's worker thread, builds the request fields with getTemplateIds and
 * getFixedIndexes, and makes one blocking call to the composition API. It checks the session id
 * against the shared field before the work and again before posting. So a start or cancel made
 * while the request is running still suppresses the answer.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a processing result as a composition to the feed server. The answer is a sticky
 * CompositionEvent (or CompositionErrorEvent) with the session id; only the latest session (see
 * cancel) gets one.
 */
public class CompositionCreatorService extends BaseIntentService {
    public static final String TAG = UtilsCommon.getTag(CompositionCreatorService.class);

    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_COLLAGE = "EXTRA_COLLAGE";
    public static final String EXTRA_DESCRIPTION = "description";

    // the session whose answer is still wanted
    public static volatile double currentSessionId = -1.0;

    public CompositionCreatorService() {
        super(TAG);
    }

    public static void start(Context context, double sessionId, ProcessingResultEvent result, Bundle collageExtras,
                             Fixed fixed, TemplateModel template, String description) {
        // Set before the intent is sent, so any earlier session whose intent is still queued or
        // running fails both checks in onHandleIntent.
        currentSessionId = sessionId;
        Intent intent = new Intent(context, CompositionCreatorService.class)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(ProcessingResultEvent.EXTRA, result)
                .putExtra(EXTRA_COLLAGE, collageExtras)
                .putExtra(Fixed.EXTRA, fixed)
                .putExtra(TemplateModel.EXTRA, template)
                .putExtra(EXTRA_DESCRIPTION, description);
        context.startService(intent);
    }

    /**
     * Drops the answers of every session but the given one (a fresh id drops them all).
     */
    public static void cancel(Context context, double sessionId) {
        // Only rewrites the shared id; a request already running still finishes, but its answer is
        // never posted.
        currentSessionId = sessionId;
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;
        double sessionId = intent.getDoubleExtra(EXTRA_SESSION_ID, -1.0);
        // The first check skips an outdated intent without any network call. An intent lacking the
        // id reads -1.0, which matches only while no session has been set.
        if (sessionId != currentSessionId) return;
        ProcessingResultEvent result = intent.getParcelableExtra(ProcessingResultEvent.EXTRA);
        TemplateModel template = intent.getParcelableExtra(TemplateModel.EXTRA);
        Fixed fixed = intent.getParcelableExtra(Fixed.EXTRA);
        String description = intent.getStringExtra(EXTRA_DESCRIPTION);

        Object answer;
        try {
            if (result == null) {
                throw new IllegalArgumentException("no result to post");
            }
            // The server copy is preferred; if both uris are null, a null url is sent.
            Uri resultUri = result.remoteUri != null ? result.remoteUri : result.resultUri;
            // Without a template the aspect sent is 0.
            float aspect = template != null ? Utils.normalizeAspect(template.resultAspect) : 0f;
            // Any exception thrown here, by the call itself or by checkResponse, is caught below
            // and becomes an error event.
            CompositionAPI.Doc doc = RetrofitLoader.checkResponse(RestClient.getClient(this)
                    .createDoc(getTemplateIds(result, template), resultUri == null ? null : resultUri.toString(),
                            aspect, description, getFixedIndexes(result, fixed))
                    .execute());
            answer = new CompositionEvent(sessionId, new CompositionModel(this, doc, "post"));
            // the own feeds now hold one more combo
            FeedLoader.invalidate(this);
        } catch (Throwable e) {
            // Throwable is caught, so the missing-result case above also ends as a
            // CompositionErrorEvent rather than a crash.
            answer = new CompositionErrorEvent(sessionId, e);
        }
        // The second check covers a cancel or newer start that arrived during the request. Sticky
        // posting lets a subscriber that registers later still receive the answer.
        if (sessionId == currentSessionId) {
            EventBus.getDefault().postSticky(answer);
        }
    }

    /**
     * The template of each processing step, in order, else the one template.
     */
    public static String getTemplateIds(ProcessingResultEvent result, TemplateModel template) {
        // Steps with ids 12 and 40 give "12,40". With no steps or an empty list, the template id
        // is used, and with neither the result is "".
        StringBuilder ids = new StringBuilder();
        if (result.steps != null) {
            for (CompositionStep step : result.steps) {
                if (ids.length() > 0) ids.append(',');
                ids.append(step.id);
            }
        }
        if (ids.length() == 0 && template != null) {
            ids.append(template.id);
        }
        return ids.toString();
    }

    /**
     * Needs a non-null result. It tests indexes 0 to photoCount-1. For example, 3 photos with 0
     * and 2 fixed give "0,2", and null fixed gives "".
     */
    public static String getFixedIndexes(ProcessingResultEvent result, Fixed fixed) {
        if (fixed == null) return "";
        int count = result.getPhotoCount();
        StringBuilder indexes = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (fixed.isFixed(i)) {
                if (indexes.length() > 0) indexes.append(',');
                indexes.append(i);
            }
        }
        return indexes.toString();
    }
}
