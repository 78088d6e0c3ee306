/*
 * Saves and restores CompositionCommentsActivity's composition model as a Parcelable and its boxed
 * deep-link flag. It chains to BaseActivity's saver, so the base booleans travel in the same
 * Bundle under that class's own helper prefix. A null Bundle returns before either level restores.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionCommentsActivity$$Icepick<T extends CompositionCommentsActivity> extends BaseActivity$$Icepick<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper HELPER
      = new Injector.Helper("com.norvenia.photolab.activities.CompositionCommentsActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mCompositionModel = (CompositionModel) HELPER.getParcelable(state, "mCompositionModel");
    target.mFromDeepLink = HELPER.getBoxedBoolean(state, "mFromDeepLink");
    // This level's fields are set first and the superclass restore runs after. Save writes in the
    // reverse order.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mCompositionModel", target.mCompositionModel);
    HELPER.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
  }
}
