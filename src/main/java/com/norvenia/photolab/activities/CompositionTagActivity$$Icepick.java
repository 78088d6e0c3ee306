/*
 * Saves and restores the mHashTag, mIsCelebMode and mCelebQuery fields of CompositionTagActivity
 * in a Bundle for Icepick, and chains to the BaseActivity helper for inherited state.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionTagActivity$$Icepick<T extends com.norvenia.photolab.activities.CompositionTagActivity> extends com.norvenia.photolab.activities.BaseActivity$$Icepick<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper is built with this class's qualified name as the prefix for its bundle keys.
   */
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionTagActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle, as on first creation, leaves the fields at their defaults and also skips the
    // parent restore.
    if (state == null) return;
    target.mHashTag = H.getString(state, "mHashTag");
    target.mIsCelebMode = H.getBoolean(state, "mIsCelebMode");
    target.mCelebQuery = H.getString(state, "mCelebQuery");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mHashTag", target.mHashTag);
    H.putBoolean(state, "mIsCelebMode", target.mIsCelebMode);
    H.putString(state, "mCelebQuery", target.mCelebQuery);
  }
}
