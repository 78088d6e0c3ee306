/*
 * Saves and restores CompositionEditActivity's two @State fields, the composition model and the
 * current description, in a Bundle through the shared helper H. save writes the parent's fields
 * first and then these two.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CompositionEditActivity$$Icepick<T extends CompositionEditActivity> extends BaseActivity$$Icepick<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionEditActivity$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // A null Bundle returns at once and leaves both fields as they were; otherwise these are
        // read before the Bundle goes to the parent.
        if (state == null) return;
        target.mCompositionModel = H.getParcelable(state, "mCompositionModel");
        target.mCurrentDescription = H.getString(state, "mCurrentDescription");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
        H.putString(state, "mCurrentDescription", target.mCurrentDescription);
    }
}
