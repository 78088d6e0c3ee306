/*
 * Keeps CompositionEffectActivity's template model across recreation. save lets the parent write
 * its fields and then adds mTemplateModel under its own name. restore does nothing for a null
 * Bundle; otherwise it reads mTemplateModel before passing the Bundle to the parent.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CompositionEffectActivity$$Icepick<T extends CompositionEffectActivity>
        extends BaseActivity$$Icepick<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionEffectActivity$$Icepick.",
            BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) return;
        target.mTemplateModel = H.getParcelable(state, "mTemplateModel");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    }
}
