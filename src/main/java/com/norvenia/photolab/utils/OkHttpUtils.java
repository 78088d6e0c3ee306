/*
 * Holds one lazily built OkHttp client with the default timeouts and builds clients with other
 * timeouts. withTimeouts derives its client from an existing one, so the result shares that
 * client's connection pool and dispatcher.
 */
package com.norvenia.photolab.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp client. Clients with other timeouts are derived from it, so they share
 * its connection pool and dispatcher.
 */
public class OkHttpUtils {

    public static final long CONNECT_TIMEOUT_MS = 15000L;
    public static final long READ_TIMEOUT_MS = 30000L;

    /**
     * Volatile so the double-checked locking in getClient publishes a fully built client; the
     * second null check under the lock keeps two threads from building two clients.
     */
    private static volatile OkHttpClient sClient;

    public static OkHttpClient getClient() {
        OkHttpClient client = sClient;
        if (client == null) {
            synchronized (OkHttpUtils.class) {
                client = sClient;
                if (client == null) {
                    sClient = client = newClientBuilder(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).build();
                }
            }
        }
        return client;
    }

    /**
     * The write timeout takes the read timeout value.
     */
    public static OkHttpClient.Builder newClientBuilder(long connectTimeoutMs, long readTimeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public static OkHttpClient withTimeouts(OkHttpClient client, long connectTimeoutMs, long readTimeoutMs) {
        return client.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
