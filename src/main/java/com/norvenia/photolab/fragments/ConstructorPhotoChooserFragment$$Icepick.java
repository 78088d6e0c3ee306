/*
 * Saves and restores the two icepick @State fields of ConstructorPhotoChooserFragment, the session
 * id and the template, through the icepick helper, under keys named after the fields.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ConstructorPhotoChooserFragment$$Icepick<T extends ConstructorPhotoChooserFragment> extends Injector.Object<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With a null bundle nothing is restored, and the fields keep their initial values, including
    // the default session id.
    if (state == null) {
      return;
    }
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mTemplate = (TemplateModel) H.getParcelable(state, "mTemplate");
    // Restore sets this class's fields before calling super, while save calls super first and then
    // writes them.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mTemplate", target.mTemplate);
  }
}
