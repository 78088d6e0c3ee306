/*
 * Saves and restores the five @State fields of PostprocessingActivity in a Bundle through the
 * Icepick helper H, and chains to the BaseActivity helper for the state that class declares.
 * restore and save read and write the same five keys with matching types: four parcelables and one
 * double.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingActivity$$Icepick<T extends PostprocessingActivity> extends BaseActivity$$Icepick<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.PostprocessingActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // A null bundle means a fresh start. Every field keeps its initialised value, for example
    // mSessionId stays -1, and the parent helper is not called either.
    if (state == null) return;
    target.mResultInfo = H.getParcelable(state, "mResultInfo");
    target.mTemplateModel = H.getParcelable(state, "mTemplateModel");
    target.mKind = H.getParcelable(state, "mKind");
    target.mAdType = H.getParcelable(state, "mAdType");
    target.mSessionId = H.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    // The parent's state is written first. Each field has its own key, so the order of the puts
    // does not change what is read back.
    super.save(target, state);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
    H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    H.putParcelable(state, "mKind", target.mKind);
    H.putParcelable(state, "mAdType", target.mAdType);
    H.putDouble(state, "mSessionId", target.mSessionId);
  }
}
