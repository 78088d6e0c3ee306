package com.norvenia.photolab.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Base of the app's intent services: each intent is handled in turn on the service's worker
 * thread, and the service stops when none is left.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    public abstract void onHandleIntent(@Nullable Intent intent);
}
