/*
 * Copies FeedFragment's mFeedMode, mIsCelebMode and mCelebQuery into a Bundle and back again,
 * using the field names as keys, through an Icepick helper that prefixes them with this class's
 * name. restore reads these fields before the superclass injector runs, and save writes them after
 * it.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FeedFragment$$Icepick<T extends FeedFragment> extends Injector.Object<T> {

    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.FeedFragment$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // With no saved bundle, the target's fields are left exactly as they are.
        if (state == null) return;
        target.mFeedMode = H.getParcelable(state, "mFeedMode");
        target.mIsCelebMode = H.getBoolean(state, "mIsCelebMode");
        target.mCelebQuery = H.getString(state, "mCelebQuery");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mFeedMode", target.mFeedMode);
        H.putBoolean(state, "mIsCelebMode", target.mIsCelebMode);
        H.putString(state, "mCelebQuery", target.mCelebQuery);
    }
}
