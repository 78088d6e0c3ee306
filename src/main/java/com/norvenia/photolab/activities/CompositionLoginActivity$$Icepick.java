/*
 * Saves and restores CompositionLoginActivity's four @State fields (the From origin, the menu
 * flag, the extra id and the migration flag) through the helper H. The parent's fields are saved
 * first and restored last, and a null Bundle leaves every field unchanged.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CompositionLoginActivity$$Icepick<T extends CompositionLoginActivity> extends BaseActivity$$Icepick<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionLoginActivity$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) return;
        // mFrom goes through From's Parcelable code, which stores only the constant's ordinal.
        target.mFrom = H.getParcelable(state, "mFrom");
        target.mFromMenu = H.getBoolean(state, "mFromMenu");
        target.mExtraId = H.getLong(state, "mExtraId");
        target.mIsMigrateIgToFb = H.getBoolean(state, "mIsMigrateIgToFb");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mFrom", target.mFrom);
        H.putBoolean(state, "mFromMenu", target.mFromMenu);
        H.putLong(state, "mExtraId", target.mExtraId);
        H.putBoolean(state, "mIsMigrateIgToFb", target.mIsMigrateIgToFb);
    }
}
