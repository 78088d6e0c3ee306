/*
 * Writes BaseActivity's three saved boolean fields into a Bundle and reads them back, keyed by
 * field name through a helper whose key prefix is this class's name. Save stores the superclass
 * entries first, while restore sets these fields before calling the superclass. A null Bundle
 * makes restore return at once and leaves the fields unchanged.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity$$Icepick<T extends BaseActivity> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper HELPER
      = new Injector.Helper("com.norvenia.photolab.activities.BaseActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mUpgrading = HELPER.getBoolean(state, "mUpgrading");
    target.mLastHasPro = HELPER.getBoolean(state, "mLastHasPro");
    target.mOnBecameProCalled = HELPER.getBoolean(state, "mOnBecameProCalled");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putBoolean(state, "mUpgrading", target.mUpgrading);
    HELPER.putBoolean(state, "mLastHasPro", target.mLastHasPro);
    HELPER.putBoolean(state, "mOnBecameProCalled", target.mOnBecameProCalled);
  }
}
