/*
 * Saves and restores the fragment's three @State fields in a Bundle through Icepick. save lets the
 * parent write its state first, then writes mFrom, mIsMigrateIg and mPendingNotifySuccess under
 * their field names. restore reads the same keys back, then lets the parent restore.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.models.SocialProvider;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionLoginFragment$$Icepick<T extends CompositionLoginFragment> extends Injector.Object<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.CompositionLoginFragment$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state) {
        // A null bundle means there is no saved state, so the fields keep their current values.
        if (state == null) return;
        target.mFrom = (CompositionLoginActivity.From) H.getParcelable(state, "mFrom");
        target.mIsMigrateIg = H.getBoolean(state, "mIsMigrateIg");
        target.mPendingNotifySuccess = (SocialProvider) H.getParcelable(state, "mPendingNotifySuccess");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mFrom", target.mFrom);
        H.putBoolean(state, "mIsMigrateIg", target.mIsMigrateIg);
        H.putParcelable(state, "mPendingNotifySuccess", target.mPendingNotifySuccess);
    }
}
