/*
 * Saves and restores the five @State fields of PhotoChooserWebFragment through a Bundle, keyed by
 * field name. save lets the parent injector write first and then adds these fields, while restore
 * reads these fields first and then defers to the parent.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PhotoChooserWebFragment$$Icepick<T extends PhotoChooserWebFragment> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * Prefixes every key with the class name, so these entries don't clash with keys that other
   * injectors put in the same Bundle.
   */
  public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PhotoChooserWebFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, so the fields keep their declared initial values, for
    // example mTab stays "web".
    if (state == null) return;
    target.mTemplateModel = H.getParcelable(state, "mTemplateModel");
    target.mResultOffset = H.getInt(state, "mResultOffset");
    target.mTab = H.getString(state, "mTab");
    target.mQuery = H.getString(state, "mQuery");
    target.mCurrentEditText = H.getString(state, "mCurrentEditText");

    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    H.putInt(state, "mResultOffset", target.mResultOffset);
    H.putString(state, "mTab", target.mTab);
    H.putString(state, "mQuery", target.mQuery);
    H.putString(state, "mCurrentEditText", target.mCurrentEditText);

  }
}
