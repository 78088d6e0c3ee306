/*
 * Copies the activity's @State fields into a Bundle and back, each under a key equal to the
 * field's name, through the shared helper H. It chains to the BaseActivity counterpart so
 * inherited fields are handled too. save runs the parent first and then writes this class's
 * fields. restore reads this class's fields and then runs the parent.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ConstructorActivity$$Icepick<T extends ConstructorActivity> extends BaseActivity$$Icepick<T> {
  /**
   * Bundler map handed to the helper; nothing is registered in it in this class, so every field
   * goes through the helper's built-in typed getters and putters.
   */
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.ConstructorActivity$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is nothing to restore, so the target keeps its field initializers
    // and the parent restore is skipped too.
    if (state == null) {
      return;
    }
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mVariants = H.getParcelableArrayList(state, "mVariants");
    target.mActiveVariantIndex = H.getInt(state, "mActiveVariantIndex");
    target.mReturnResultInfo = H.getParcelable(state, "mReturnResultInfo");
    target.mReturnPostprocessingKind = H.getParcelable(state, "mReturnPostprocessingKind");
    target.mEditMaskResultEvent = H.getParcelable(state, "mEditMaskResultEvent");
    target.mLastPostprocessingTemplateLegacyId = H.getString(state, "mLastPostprocessingTemplateLegacyId");
    target.mActiveIndex = H.getInt(state, "mActiveIndex");
    target.mTargetIndex = H.getInt(state, "mTargetIndex");
    target.mIsEdit = H.getBoolean(state, "mIsEdit");
    target.mStartPostprocessingForResult = H.getBoolean(state, "mStartPostprocessingForResult");
    target.mEditStepPhotosIndex = H.getInt(state, "mEditStepPhotosIndex");
    target.mVariantTutorialShowed = H.getBoolean(state, "mVariantTutorialShowed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Keys written here must match the ones read in restore exactly; renaming one side alone means
    // the restored field no longer receives the saved value.
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelableArrayList(state, "mVariants", target.mVariants);
    H.putInt(state, "mActiveVariantIndex", target.mActiveVariantIndex);
    H.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo);
    H.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind);
    H.putParcelable(state, "mEditMaskResultEvent", target.mEditMaskResultEvent);
    H.putString(state, "mLastPostprocessingTemplateLegacyId", target.mLastPostprocessingTemplateLegacyId);
    H.putInt(state, "mActiveIndex", target.mActiveIndex);
    H.putInt(state, "mTargetIndex", target.mTargetIndex);
    H.putBoolean(state, "mIsEdit", target.mIsEdit);
    H.putBoolean(state, "mStartPostprocessingForResult", target.mStartPostprocessingForResult);
    H.putInt(state, "mEditStepPhotosIndex", target.mEditStepPhotosIndex);
    H.putBoolean(state, "mVariantTutorialShowed", target.mVariantTutorialShowed);
  }
}
