/*
 * Registers one file with the Android media scanner and blocks until its content Uri is known or a
 * timeout passes. scan connects a MediaScannerConnection and waits on a lock condition. The
 * connection callbacks request the scan, then store the resulting Uri and signal the waiting
 * thread. If no Uri arrives, scan looks one up through the content resolver. With a Uri it starts
 * FaceFinderService; otherwise it broadcasts the older scan-file intent. startScan runs a scan on
 * a new thread so that the caller does not block.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = UtilsCommon.getTag(MediaFileScanner.class);
    public static final long DEFAULT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    public final Context context;
    public final MediaScannerConnection connection;
    public final File file;
    public final long timeoutMillis;
    /**
     * Stays at -1 until scan begins; after that any positive value makes a second scan on the same
     * instance throw.
     */
    public long scanStartTime = -1;
    public final Lock lock = new ReentrantLock();
    public final Condition scanDone = lock.newCondition();
    public Uri scannedUri;

    public static void startScan(final Context context, final File file) {
        final MediaFileScanner scanner = new MediaFileScanner(context, file, DEFAULT_TIMEOUT_MILLIS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanner.scan();
            }
        }).start();
    }

    public MediaFileScanner(@NonNull Context context, @NonNull File file, long timeoutMillis) {
        // Zero or negative timeouts fall back to two minutes.
        if (timeoutMillis <= 0) {
            timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        }
        this.timeoutMillis = timeoutMillis;
        this.context = context.getApplicationContext();
        this.file = file;
        this.connection = new MediaScannerConnection(context, this);
    }

    public interface OnScanCompletedListener {

        void onScanCompleted(File file);

        void onScanCompleted(File file, Uri uri);

    }

    @Nullable
    public Uri scan() {
        if (scanStartTime > 0) {
            throw new IllegalStateException("Scan is already running!");
        }

        scanStartTime = SystemClock.uptimeMillis();

        lock.lock();
        try {
            // connect is called with the lock held, so onScanCompleted cannot signal before this
            // thread has released the lock inside await.
            connection.connect();
            do {
                try {
                    // Each await may wait the full timeout, so the loop's total elapsed-time check
                    // is evaluated only after a wake-up; it repeats after early or interrupted
                    // wake-ups while no Uri has arrived.
                    scanDone.await(timeoutMillis, TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.recordException(e, context);
                }
            } while (UtilsCommon.isEmptyUri(scannedUri) && connection.isConnected() && SystemClock.uptimeMillis() < scanStartTime + timeoutMillis);
        } finally {
            lock.unlock();
            // Also done in onScanCompleted; disconnect checks isConnected, so calling it twice
            // does no harm.
            disconnect();
        }

        boolean sent = !UtilsCommon.isEmptyUri(scannedUri);
        if (!sent) {
            // The scanner may not report back within the wait, so the Uri is looked up directly
            // before the scan is treated as failed.
            scannedUri = Storage.findContentUri(context.getContentResolver(), file);
            sent = !UtilsCommon.isEmptyUri(scannedUri);
        }

        if (sent) FaceFinderService.start(context);
        else context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        return scannedUri;
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Written before the lock is taken, so the woken thread sees it once it reacquires the
        // lock.
        scannedUri = uri;
        disconnect();
        lock.lock();
        try {
            scanDone.signal();
        } finally {
            lock.unlock();
        }
    }

    public void disconnect() {
        if (connection.isConnected()) {
            connection.disconnect();
        }
    }
}
