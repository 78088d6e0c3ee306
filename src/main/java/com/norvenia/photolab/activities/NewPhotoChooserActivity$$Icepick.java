/*
 * Mirrors NewPhotoChooserActivity's @State fields into a Bundle and back, with one key per field
 * name under H's prefix, and defers to the BaseActivity helper for inherited fields. restore
 * returns early on a null bundle. save calls the base helper first, while restore calls it last.
 * mFromDeepLink uses the boxed accessors, so a stored null stays distinct from false.
 * mCategoryModel travels as a Parcelable and is cast back on restore.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.CategoryModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NewPhotoChooserActivity$$Icepick<T extends NewPhotoChooserActivity> extends BaseActivity$$Icepick<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.NewPhotoChooserActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // The boxed read keeps a saved null apart from false, unlike the primitive reads below.
    target.mFromDeepLink = H.getBoxedBoolean(state, "mFromDeepLink");
    target.mSuppressTutorial = H.getBoolean(state, "mSuppressTutorial");
    target.hasVideo = H.getBoolean(state, "hasVideo");
    target.mNoPermissions = H.getBoolean(state, "mNoPermissions");
    target.mWithPreviewLayout = H.getBoolean(state, "mWithPreviewLayout");
    target.mWithOriginalLayout = H.getBoolean(state, "mWithOriginalLayout");
    target.mIncreasePhotoChooserId = H.getBoolean(state, "mIncreasePhotoChooserId");
    target.mInCamera = H.getBoolean(state, "mInCamera");
    target.mReturnedFromCrop = H.getBoolean(state, "mReturnedFromCrop");
    // The cast expects the stored Parcelable to be the CategoryModel that save wrote under this
    // key.
    target.mCategoryModel = (CategoryModel) H.getParcelable(state, "mCategoryModel");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
    H.putBoolean(state, "mSuppressTutorial", target.mSuppressTutorial);
    H.putBoolean(state, "hasVideo", target.hasVideo);
    H.putBoolean(state, "mNoPermissions", target.mNoPermissions);
    H.putBoolean(state, "mWithPreviewLayout", target.mWithPreviewLayout);
    H.putBoolean(state, "mWithOriginalLayout", target.mWithOriginalLayout);
    H.putBoolean(state, "mIncreasePhotoChooserId", target.mIncreasePhotoChooserId);
    H.putBoolean(state, "mInCamera", target.mInCamera);
    H.putBoolean(state, "mReturnedFromCrop", target.mReturnedFromCrop);
    H.putParcelable(state, "mCategoryModel", target.mCategoryModel);
  }
}
