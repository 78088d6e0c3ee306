/*
 * Saves and restores the two @State fields of NeuroPortraitLayoutActivity in a Bundle, using keys
 * prefixed by H's class name, and chains to the BaseActivity helper so inherited fields are
 * handled too.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NeuroPortraitLayoutActivity$$Icepick<T extends NeuroPortraitLayoutActivity> extends BaseActivity$$Icepick<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.NeuroPortraitLayoutActivity$$Icepick.", BUNDLERS);

  /**
   * A null bundle leaves every field untouched; otherwise the own fields are set before the base
   * helper restores its part.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved");
    target.mDownloadedFilePath = H.getString(state, "mDownloadedFilePath");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Base fields are written first, then the watermark flag and the downloaded path.
    super.save(target, state);
    H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    H.putString(state, "mDownloadedFilePath", target.mDownloadedFilePath);
  }
}
