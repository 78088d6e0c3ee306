/*
 * Copies the share screen's instance fields into a Bundle and reads them back, so the activity
 * survives being destroyed and recreated. save writes the parent class's keys first and then this
 * class's fields. restore reads this class's fields first and then hands off to the parent. Each
 * field is stored under its own name as the key, so save and restore must keep matching key
 * strings and matching value types.
 */
package com.norvenia.photolab.activities;

import android.net.Uri;
import android.os.Bundle;

import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShareActivity$$Icepick<T extends ShareActivity> extends BaseActivity$$Icepick<T> {
  /**
   * Shared, empty table of custom bundlers that the helper consults. No field here needs a custom
   * bundler.
   */
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper builds every key from this class-name prefix, so renaming the class changes where
   * values are stored in the Bundle.
   */
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.ShareActivity$$Icepick.", BUNDLERS);
  
  @Override
  public void restore(T target, Bundle state) {
    // With no saved state nothing is read, and fields keep whatever the activity set from its
    // launch intent.
    if (state == null) return;
    target.mTemplate = H.getParcelable(state, "mTemplate");
    target.mProcessingResult = H.getParcelable(state, "mProcessingResult");
    target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved");
    target.mInputSessionId = H.getDouble(state, "mInputSessionId");
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mCelebrityJson = H.getString(state, "mCelebrityJson");
    target.mLocalWithStickersUri = H.getParcelable(state, "mLocalWithStickersUri");
    target.mLocalVideoWithStickersUri = H.getParcelable(state, "mLocalVideoWithStickersUri");
    target.mLocalNoWmWithStickersUri = H.getParcelable(state, "mLocalNoWmWithStickersUri");
    target.mLocalNoWmVideoWithStickersUri = H.getParcelable(state, "mLocalNoWmVideoWithStickersUri");
    target.mSecondSaveToDevice = H.getBoolean(state, "mSecondSaveToDevice");
    target.mEmbeddedWm = H.getBoolean(state, "mEmbeddedWm");
    target.mCreatedComposition = H.getParcelable(state, "mCreatedComposition");
    target.mFrom = H.getString(state, "mFrom");
    target.mEmotionClosed = H.getBoolean(state, "mEmotionClosed");
    target.mEmotion = H.getParcelable(state, "mEmotion");
    target.mCollageExtras = H.getBundle(state, "mCollageExtras");
    target.mNeuroPortraitStyleId = H.getString(state, "mNeuroPortraitStyleId");
    target.mNeuroPortraitLayoutId = H.getString(state, "mNeuroPortraitLayoutId");
    target.mDownloadedFilePath = H.getString(state, "mDownloadedFilePath");
    // The parent restores its own fields after this class has filled in its fields.
    super.restore(target, state);
  }
  
  @Override
  public void save(T target, Bundle state) {
    // The parent writes first, and the subclass keys that follow use their own names, so they do
    // not collide with the parent's keys.
    super.save(target, state);
    H.putParcelable(state, "mTemplate", target.mTemplate);
    H.putParcelable(state, "mProcessingResult", target.mProcessingResult);
    H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    H.putDouble(state, "mInputSessionId", target.mInputSessionId);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putString(state, "mCelebrityJson", target.mCelebrityJson);
    H.putParcelable(state, "mLocalWithStickersUri", target.mLocalWithStickersUri);
    H.putParcelable(state, "mLocalVideoWithStickersUri", target.mLocalVideoWithStickersUri);
    H.putParcelable(state, "mLocalNoWmWithStickersUri", target.mLocalNoWmWithStickersUri);
    H.putParcelable(state, "mLocalNoWmVideoWithStickersUri", target.mLocalNoWmVideoWithStickersUri);
    H.putBoolean(state, "mSecondSaveToDevice", target.mSecondSaveToDevice);
    H.putBoolean(state, "mEmbeddedWm", target.mEmbeddedWm);
    H.putParcelable(state, "mCreatedComposition", target.mCreatedComposition);
    H.putString(state, "mFrom", target.mFrom);
    H.putBoolean(state, "mEmotionClosed", target.mEmotionClosed);
    H.putParcelable(state, "mEmotion", target.mEmotion);
    H.putBundle(state, "mCollageExtras", target.mCollageExtras);
    H.putString(state, "mNeuroPortraitStyleId", target.mNeuroPortraitStyleId);
    H.putString(state, "mNeuroPortraitLayoutId", target.mNeuroPortraitLayoutId);
    H.putString(state, "mDownloadedFilePath", target.mDownloadedFilePath);
  }
}
