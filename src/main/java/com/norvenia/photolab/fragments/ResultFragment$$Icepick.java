/*
 * Saves three ResultFragment fields into a Bundle and puts them back later: mVolume,
 * mHasPostprocessingMap and mResultScreenShown. Values are read and written through H, the Helper
 * built from this class's name prefix and the BUNDLERS map.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultFragment$$Icepick<T extends ResultFragment> extends Injector.Object<T> {

    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

    public static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.ResultFragment$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // With no saved state, the fields keep the values the fragment already has.
        if (state == null) return;
        target.mVolume = H.getFloat(state, "mVolume");
        target.mHasPostprocessingMap = H.getSerializable(state, "mHasPostprocessingMap");
        target.mResultScreenShown = H.getBoolean(state, "mResultScreenShown");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        // The superclass part is written first here and read last in restore.
        super.save(target, state);
        H.putFloat(state, "mVolume", target.mVolume);
        H.putSerializable(state, "mHasPostprocessingMap", target.mHasPostprocessingMap);
        H.putBoolean(state, "mResultScreenShown", target.mResultScreenShown);
    }
}
