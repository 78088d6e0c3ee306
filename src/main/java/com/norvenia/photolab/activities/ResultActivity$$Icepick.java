/*
 * Copies ResultActivity's @State fields into a Bundle and back, one typed get or put per field,
 * each keyed by the field's own name through Icepick's Injector.Helper. save lets the parent
 * BaseActivity$$Icepick write its fields first and then adds these. restore reads these first and
 * hands off to the parent last. A @State field added to ResultActivity needs a matching line in
 * both methods under the same key.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultActivity$$Icepick<T extends ResultActivity> extends BaseActivity$$Icepick<T> {
  /**
   * No entries are put into this map here; every field below uses one of the helper's typed
   * accessors for parcelable, string, double, boolean or bundle values.
   */
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * Shared by all instances. The class-qualified string and BUNDLERS go to the helper, and a value
   * only comes back if save and restore use exactly the same key string for it.
   */
  public static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.activities.ResultActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is nothing to restore. The target keeps its field initializers,
    // such as the PREPARING progress event, and the parent restore is skipped as well.
    if (state == null) {
      return;
    }
    target.mTemplate = (TemplateModel) HELPER.getParcelable(state, "mTemplate");
    target.mProcessingProgressEvent = (ProcessingProgressEvent) HELPER.getParcelable(state, "mProcessingProgressEvent");
    target.mResultEvent = (ProcessingResultEvent) HELPER.getParcelable(state, "mResultEvent");
    target.mMovieText = HELPER.getString(state, "mMovieText");
    // Session ids travel as doubles, and the activity matches events against mSessionId with ==,
    // so the value must come back exactly as it was written.
    target.mSessionId = HELPER.getDouble(state, "mSessionId");
    target.mWatermarkRemoved = HELPER.getBoolean(state, "mWatermarkRemoved");
    target.mDownloadedFilePath = HELPER.getString(state, "mDownloadedFilePath");
    target.mCreatedComposition = (CompositionModel) HELPER.getParcelable(state, "mCreatedComposition");
    target.mCreatedCompositionCollageBundle = HELPER.getBundle(state, "mCreatedCompositionCollageBundle");
    target.mReturnResultInfo = (ResultInfo) HELPER.getParcelable(state, "mReturnResultInfo");
    target.mEditMaskResultEvent = (ProcessingResultEvent) HELPER.getParcelable(state, "mEditMaskResultEvent");
    // Kind goes through the parcelable accessor and is cast back, so that type has to stay
    // Parcelable for the matching putParcelable in save to compile.
    target.mReturnPostprocessingKind = (Postprocessing.Kind) HELPER.getParcelable(state, "mReturnPostprocessingKind");
    target.mErrorEvent = (ProcessingErrorEvent) HELPER.getParcelable(state, "mErrorEvent");
    target.mAdType = (AdType) HELPER.getParcelable(state, "mAdType");
    target.mLastPostprocessingTemplateLegacyId = HELPER.getString(state, "mLastPostprocessingTemplateLegacyId");
    target.mIsFromSimilar = HELPER.getBoolean(state, "mIsFromSimilar");
    target.mDontShowRateUsDialog = HELPER.getBoolean(state, "mDontShowRateUsDialog");
    target.mNeedShowResult = HELPER.getBoolean(state, "mNeedShowResult");
    target.mForceHideBanner = HELPER.getBoolean(state, "mForceHideBanner");
    // The parent's fields are read after this class's own, the reverse of save, which writes the
    // parent's fields first.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
    HELPER.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent);
    HELPER.putParcelable(state, "mResultEvent", target.mResultEvent);
    HELPER.putString(state, "mMovieText", target.mMovieText);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    HELPER.putString(state, "mDownloadedFilePath", target.mDownloadedFilePath);
    HELPER.putParcelable(state, "mCreatedComposition", target.mCreatedComposition);
    HELPER.putBundle(state, "mCreatedCompositionCollageBundle", target.mCreatedCompositionCollageBundle);
    HELPER.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo);
    HELPER.putParcelable(state, "mEditMaskResultEvent", target.mEditMaskResultEvent);
    HELPER.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind);
    HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent);
    HELPER.putParcelable(state, "mAdType", target.mAdType);
    HELPER.putString(state, "mLastPostprocessingTemplateLegacyId", target.mLastPostprocessingTemplateLegacyId);
    HELPER.putBoolean(state, "mIsFromSimilar", target.mIsFromSimilar);
    HELPER.putBoolean(state, "mDontShowRateUsDialog", target.mDontShowRateUsDialog);
    HELPER.putBoolean(state, "mNeedShowResult", target.mNeedShowResult);
    HELPER.putBoolean(state, "mForceHideBanner", target.mForceHideBanner);
  }
}
