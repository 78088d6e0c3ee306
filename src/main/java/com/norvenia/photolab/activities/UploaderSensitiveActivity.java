package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.utils.video.VideoPlayerFactory;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Base of the screens whose chosen photos go to the uploader (the photo chooser and the crop
 * screen). It keeps the processing session id the uploads and the processing run under: taken
 * from the "session_id" extra when the caller passes one, otherwise a new one, and kept across
 * recreation.
 */
public abstract class UploaderSensitiveActivity extends ToolbarActivity {
    public static final String TAG = UtilsCommon.getTag(UploaderSensitiveActivity.class);
    public static final String EXTRA_SESSION_ID = "session_id";

    public double mSessionId = BaseEvent.DEFAULT_SESSION_ID;

    public VideoPlayerFactory mVideoPlayerFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SESSION_ID)) {
            mSessionId = savedInstanceState.getDouble(EXTRA_SESSION_ID);
        } else if (getIntent() != null && getIntent().hasExtra(EXTRA_SESSION_ID)) {
            mSessionId = getIntent().getDoubleExtra(EXTRA_SESSION_ID, BaseEvent.DEFAULT_SESSION_ID);
        } else {
            mSessionId = BaseEvent.newSessionId();
        }
        mVideoPlayerFactory = new VideoPlayerFactory(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble(EXTRA_SESSION_ID, mSessionId);
    }

    public double getSessionId() {
        return mSessionId;
    }

    /**
     * Called when the current session's photos are handed to the next screen: that screen keeps
     * the current id, and the photos chosen here afterwards start a new session.
     */
    public void prepareForNextScreen() {
        mSessionId = BaseEvent.newSessionId();
    }
}
