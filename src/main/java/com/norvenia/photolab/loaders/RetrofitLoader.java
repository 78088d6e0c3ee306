package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import retrofit2.Response;

import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.NoInternetException;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Runs one REST request (or a few) off the main thread and hands the result or the failure to a
 * Callback. With a notify uri, a content change there reloads it.
 *
 * @param <T> the loaded data
 * @param <A> the API the request goes through
 */
public abstract class RetrofitLoader<T, A> extends AsyncTaskLoader<RetrofitLoader.Result<T>> {

    /**
     * The side of a RetrofitLoader that its owner implements.
     */
    public interface Callback<T> {
        RetrofitLoader<T, ?> createLoader();

        void onSuccess(T data);

        void onError(Exception exception);
    }

    /**
     * Either the data or the failure of one load.
     */
    public static class Result<T> {
        public final T data;
        public final Exception error;

        public Result(T data, Exception error) {
            this.data = data;
            this.error = error;
        }
    }

    public final A api;
    public final Uri notifyUri;
    public final ForceLoadContentObserver observer;
    public Result<T> result;
    public volatile T lastData;
    private boolean observerRegistered;

    public RetrofitLoader(Context context, A api, Uri notifyUri) {
        super(context);
        this.api = api;
        this.notifyUri = notifyUri;
        this.observer = new ForceLoadContentObserver();
    }

    /**
     * Starts (or reconnects to) loader id of the manager, with the callback's loader, and passes its
     * results to the callback.
     */
    public static <T> Loader<Result<T>> initLoader(LoaderManager loaderManager, int id, final Callback<T> callback) {
        return loaderManager.initLoader(id, null, new LoaderManager.LoaderCallbacks<Result<T>>() {
            @Override
            public Loader<Result<T>> onCreateLoader(int loaderId, Bundle args) {
                return callback.createLoader();
            }

            @Override
            public void onLoadFinished(Loader<Result<T>> loader, Result<T> data) {
                if (data == null) return;
                if (data.error != null) {
                    callback.onError(data.error);
                } else {
                    callback.onSuccess(data.data);
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<T>> loader) {
            }
        });
    }

    /**
     * The request itself; runs on a background thread.
     */
    public abstract T loadData(A api) throws Exception;

    /**
     * The body of a successful response. A 401 throws UnauthorizedResponse, any other error
     * ErrorServerResponse, and a missing body IllegalServerAnswer.
     */
    public static <R> R checkResponse(Response<R> response) throws Exception {
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            throw new ErrorServerResponse(response);
        }
        R body = response.body();
        if (body == null) {
            throw new IllegalServerAnswer();
        }
        return body;
    }

    /**
     * The data of the last successful load, or null.
     */
    public T getLastData() {
        return lastData;
    }

    /**
     * Loads again now, keeping the current result until the new one arrives.
     */
    public void reload() {
        onContentChanged();
    }

    @Override
    public Result<T> loadInBackground() {
        try {
            if (!UtilsCommon.isNetworkAvailable(getContext())) {
                throw new NoInternetException(getContext());
            }
            T data = loadData(api);
            lastData = data;
            return new Result<>(data, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result<>(null, e);
        }
    }

    @Override
    public void deliverResult(Result<T> data) {
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onStartLoading() {
        if (notifyUri != null && !observerRegistered) {
            getContext().getContentResolver().registerContentObserver(notifyUri, true, observer);
            observerRegistered = true;
        }
        if (result != null) {
            deliverResult(result);
        }
        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        onStopLoading();
        if (observerRegistered) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observerRegistered = false;
        }
        result = null;
    }
}
