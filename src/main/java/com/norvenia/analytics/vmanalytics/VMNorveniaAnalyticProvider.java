/*
 * Queues analytics events in memory, numbers each one from a counter kept in shared preferences,
 * and sends them in batches as HTTP GET requests to the event-log host. Adding an event schedules
 * a flush: either a delayed AnalyticsFlushThread that sleeps until the flush interval has passed
 * since lastFlushTime, or an immediate trySendEvents call that starts a SendRequestsThread. That
 * thread repeatedly takes the oldest events that share the same common parameters, builds one URL
 * of about 6000 characters at most, pings it and removes the sent events, then trims the queue and
 * schedules the next flush. stopAndCollectEvents shuts this down by setting flushIntervalMillis to
 * -1 and clearing flushThread, then drains the queue. While offline, sending waits for a network
 * broadcast, or the queue is dropped when stopping.
 */
package com.norvenia.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class VMNorveniaAnalyticProvider implements IVMAnalyticProvider {
    protected static final String LOG_TAG = "VMNorveniaAnalyticProv";

    /**
     * Cap on queued events applied after each send run: when more remain, the oldest are removed
     * until 200 are left.
     */
    protected static final int EVENT_LIMITATION = 200;
    /**
     * Largest number of events collectBatch puts into one request; the URL length limit can cut a
     * batch shorter.
     */
    protected static final int BATCH_MAX_SIZE = 20;

    protected static final String PREFS_NAME = LOG_TAG;
    /**
     * Keys in the PREFS_NAME file; each send run refreshes the session time, removes the
     * important-events key and stores the request number.
     */
    protected static final String PREFS_SESSION_TIME = "prefs_session_time";
    protected static final String PREFS_REQUEST_NUMBER = "prefs_request_number";
    protected static final String PREFS_IMPORTANT_EVENTS = "prefs_important_events";
    protected static final String PREFS_SERVER_URLS = "server_urls";
    protected static final String KEY_EVENT_LOG_HOST = "event_log";

    /**
     * Every use casts this to AnalyticsWrapper, so the constructor and the send paths require that
     * type.
     */
    public final IVMAnalyticsUtils analyticsUtils;
    /**
     * Created under sendLock; the async path starts a new one only when none exists or the last
     * one has TERMINATED.
     */
    public volatile SendRequestsThread sendRequestsThread = null;
    public Context appContext;

    /**
     * Loaded lazily by getRequestCounter and null until first use.
     */
    public AtomicLong requestCounter = null;

    /**
     * Minimum gap between sends, taken from the settings in the constructor; -1 marks the provider
     * as stopped and makes scheduleFlush do nothing, and with 0 trySendEvents sends only on stop.
     */
    public volatile long flushIntervalMillis = 10;
    /**
     * Set at the start and end of each send run; flush timing is measured from it.
     */
    public volatile long lastFlushTime = System.currentTimeMillis();

    /**
     * FIFO of events waiting to be sent. Adding does not lock, while trimming, batching, removal
     * and clearing lock on the queue itself so they see a stable order.
     */
    public final ConcurrentLinkedQueue<EventWithNum> pendingEvents = new ConcurrentLinkedQueue<>();

    /**
     * Guards creating and starting sendRequestsThread.
     */
    public final Object sendLock = new Object();
    /**
     * Guards replacing the thread held in flushThread.
     */
    public final Object flushLock = new Object();
    /**
     * Holder for the pending AnalyticsFlushThread; the holder itself becomes null after
     * stopAndCollectEvents, which makes scheduleFlush return early.
     */
    public volatile AtomicReference<AnalyticsFlushThread> flushThread = new AtomicReference<>();

    public VMNorveniaAnalyticProvider(Context context, IVMAnalyticsUtils analyticsUtils) {
        this.analyticsUtils = analyticsUtils;
        this.appContext = context.getApplicationContext();
        // Settings give seconds, so a value of 30 becomes an interval of 30000 ms; the initial
        // value 10 is always overwritten here.
        this.flushIntervalMillis = Settings.get(((AnalyticsWrapper) analyticsUtils).appContext).analyticsFlushSeconds * 1000L;
    }

    /**
     * Double-checked lazy init: the stored request number is read once from preferences (0 on a
     * first run), so the first event after a fresh install gets number 1.
     */
    public final AtomicLong getRequestCounter() {
        AtomicLong counter = requestCounter;
        if (counter == null) {
            synchronized (VMNorveniaAnalyticProvider.class) {
                counter = requestCounter;
                if (counter == null) {
                    long prefsNo = getPreferences().getLong(PREFS_REQUEST_NUMBER, 0);
                    counter = new AtomicLong(prefsNo);
                    requestCounter = counter;
                }
            }
        }
        return counter;
    }

    /**
     * Host (and port) of the event log: the "event_log" key of the "server_urls" preferences,
     * which tests and the start command point at the replacement server on 127.0.0.1, else the
     * string resource.
     */
    public String getEventLogHost() {
        String host = appContext.getSharedPreferences(PREFS_SERVER_URLS, Context.MODE_PRIVATE)
                .getString(KEY_EVENT_LOG_HOST, null);
        // An empty stored value counts as missing, so the resource default is used.
        return TextUtils.isEmpty(host) ? appContext.getString(R.string.event_log_host) : host;
    }

    public static SharedPreferences openPreferences(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public final SharedPreferences getPreferences() {
        return openPreferences(appContext);
    }

    /**
     * Writes the current counter with commit, which blocks until the file is written, holding the
     * same class lock as the lazy load in getRequestCounter.
     */
    public void saveRequestCounter(SharedPreferences.Editor prefs) {
        synchronized (VMNorveniaAnalyticProvider.class) {
            prefs.putLong(PREFS_REQUEST_NUMBER, getRequestCounter().get())
                    .commit();
        }
    }

    @Override
    public void addEvent(VMEvent mEvent, boolean isImportant) {
        if (isImportant) {
            enqueueEvent(mEvent, true);
            trySendEvents(false, false);
        } else {
            enqueueEvent(mEvent, false);
        }
    }

    public void enqueueEvent(VMEvent event, boolean isImportant) {
        try {
            AtomicLong atomicRequestCounter = getRequestCounter();
            // Numbers rise by one per event across runs, since the counter continues from the
            // stored value.
            long num = atomicRequestCounter.addAndGet(1);

            // When the wrapper's resumedCount is zero or less, the new number is committed at once
            // instead of waiting for the next send run, so a restart does not reuse it.
            if (((AnalyticsWrapper) this.analyticsUtils).resumedCount.get() <= 0) {
                SharedPreferences prefs = getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                saveRequestCounter(editor);
            }

            EventWithNum eventWithNum = new EventWithNum(event, num);
            pendingEvents.add(eventWithNum);

            // force is the important flag: true makes scheduleFlush send now instead of waiting
            // for the interval.
            scheduleFlush(isImportant);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "add", e);
            FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
        }
    }

    /**
     * Returns true when nothing is left to send or an async send was started; false when offline,
     * when an async call finds a sender already running, or when events remain after a synchronous
     * attempt. With async false or onStop true it waits for the sender and, if events remain, runs
     * one more sender and waits again.
     */
    public boolean trySendEvents(boolean async, boolean onStop)
    {
        if (pendingEvents.peek() != null) {

            // A zero or negative interval disables sending except on stop; that case falls to the
            // final return true without sending.
            if (onStop || flushIntervalMillis > 0) {
                if (!((AnalyticsWrapper) analyticsUtils).isOnline()) {
                    // offline: drop events when stopping, otherwise wait for the network
                    if (onStop) {
                        clearEvents();
                    } else {
                        // The receiver unregisters itself on the first broadcast that finds the
                        // device online and then retries.
                        appContext.registerReceiver(wifiStateReceiver, wifiStateFilter);
                    }

                    return false;
                }

                try {
                    synchronized (sendLock) {
                        if (sendRequestsThread == null || sendRequestsThread.getState() == Thread.State.TERMINATED) {
                            // Checked again under the lock, since a sender that just finished may
                            // have emptied the queue.
                            if (pendingEvents.peek() == null) {
                                return true;
                            }

                            sendRequestsThread = new SendRequestsThread();
                            sendRequestsThread.start();

                            // Async callers return right after starting the thread; the
                            // synchronous and stop paths continue below and wait for it.
                            if (!onStop && async) {
                                return true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "sendRequestsAsync Throwable", e);
                    FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                }

                if (onStop || !async) {
                    // Waits for whichever sender is running, including one started by another
                    // caller.
                    if (sendRequestsThread != null && sendRequestsThread.getState() != Thread.State.TERMINATED) {
                        try {
                            sendRequestsThread.join();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                        }
                    }

                    // A single sender run stops on a failed ping, a partial removal or an
                    // interruption, so a second run is tried before giving up.
                    if (pendingEvents.peek() != null) {
                        if (!((AnalyticsWrapper) analyticsUtils).isOnline()) {
                            // offline: drop events when stopping
                            if (onStop) {
                                clearEvents();
                            }

                            return false;
                        }

                        final SendRequestsThread sendThread;

                        synchronized (sendLock) {
                            if (pendingEvents.peek() == null) {
                                return true;
                            }

                            sendRequestsThread = sendThread = new SendRequestsThread();
                            sendThread.start();
                        }

                        try {
                            sendThread.join();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                        }

                        if (pendingEvents.peek() == null) {
                            return true;
                        }
                        // events are still pending; drop them when stopping
                        if (onStop) {
                            clearEvents();
                        }

                        return false;
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Removes the oldest events, from the head, until 200 remain: with 250 queued, k starts at 50
     * and the first 50 are removed.
     */
    public final void trimEventQueue() {
        synchronized (pendingEvents) {
            int size = pendingEvents.size();
            int k = size - EVENT_LIMITATION;
            if (k > 0) {
                EventWithNum event;
                for (Iterator<EventWithNum> it = pendingEvents.iterator(); it.hasNext(); ) {
                    if ((event = it.next()) != null) { // not necessary check but for sure
                        it.remove();
                        k--;
                        if (k <= 0) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the queue in batches until it is empty, a ping fails or the thread is interrupted,
     * then schedules the next flush from its finally block.
     */
    public class SendRequestsThread extends Thread {
        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"}) @Override
        public void run() {
            final SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            // The session time is refreshed only when the wrapper does not report having been in
            // the background too long.
            if (!((AnalyticsWrapper) analyticsUtils).hasBeenInBackgroundTooLong()) {
                editor.putLong(PREFS_SESSION_TIME, System.currentTimeMillis());
            }

            if (prefs.contains(PREFS_IMPORTANT_EVENTS)) {
                editor.remove(PREFS_IMPORTANT_EVENTS);
            }
            // These edits, including the removal above, are written by the commit inside
            // saveRequestCounter.
            saveRequestCounter(editor);

            // wait for advertising id, but no more than an hour
            if (!VMAnalyticManager.isAdvertisingIdReady()) {
                // Polls once per second for up to 3600000 ms; an interrupt here ends the run
                // before the try block, so lastFlushTime is not updated and no flush is
                // rescheduled.
                long currentTime = System.currentTimeMillis();
                try {
                    while (System.currentTimeMillis() - currentTime < 3600000
                            && !VMAnalyticManager.isAdvertisingIdReady()) {
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    FirebaseAnalyticsProvider.getInstance(appContext).logException(ex);
                    return;
                }
            }

            lastFlushTime = System.currentTimeMillis();

            try {
                while (true) {
                    // collect batch
                    if (isInterrupted()) return;

                    // Each pass takes the oldest events that share common parameters, so a batch
                    // never skips over an event that differs.
                    final List<EventWithNum> batch = collectBatch();
                    final int count = batch.size();
                    if (count <= 0) {
                        return;
                    }

                    final EventWithNum first = batch.get(0);
                    // Common parameters come only from the first event; collectBatch made the
                    // others match except for timestamp and idfa, so only the first event's
                    // timestamp is sent.
                    final List<VMAnalyticManager.Param> params = first.event.commonParams;

                    String repeatingParams = "";
                    // collect params
                    StringBuilder builder = new StringBuilder();
                    boolean hasIdfa = false;
                    // Appended without URL encoding, as key=value pairs each prefixed with '&'.
                    for (VMAnalyticManager.Param param : params) {
                        builder.append('&')
                                .append(param.key)
                                .append('=')
                                .append(param.value);
                        if ("idfa".equals(param.key)) {
                            hasIdfa = true;
                        }
                    }

                    // Adds the advertising id when the events carry none and it has become
                    // available.
                    if (!hasIdfa && VMAnalyticManager.isAdvertisingIdReady()) {
                        builder.append('&')
                                .append("idfa")
                                .append('=')
                                .append(VMAnalyticManager.advertisingId);
                    }

                    repeatingParams = builder.toString();

                    // build request url
                    StringBuilder uri = new StringBuilder(EasterEggDialogFragment.useHttpsController.isChecked(((AnalyticsWrapper) analyticsUtils).appContext) ? "https" : "http");
                    uri.append("://");
                    uri.append(getEventLogHost()).append("/?");

                    int i = 0;
                    builder = new StringBuilder(uri.toString());
                    // The first event is always included, even if its URL alone exceeds the limit.
                    appendEventParams(builder, i, first);

                    String url = null;
                    int k = 1;
                    int count1 = count;
                    for (; k < count1; k++) {
                        if (isInterrupted()) return;
                        String prevUrl = builder.toString();
                        final EventWithNum event = batch.get(k);
                        builder.append("&");
                        appendEventParams(builder, k, event);
                        // If appending event k makes the URL plus common parameters longer than
                        // 6000 characters, the URL built before it is used and events k and later
                        // leave this batch but stay queued for the next pass; with k = 5, events 0
                        // to 4 are sent and count1 becomes 5.
                        if (builder.length() + repeatingParams.length() > 6000) {
                            // limit url length
                            url = prevUrl + repeatingParams;
                            builder = null;
                            // don't send the events that no longer fit
                            for (int j = count1 - 1; j >= k; j--) {
                                batch.remove(j);
                            }
                            count1 = batch.size();
                            break;
                        }
                    }

                    if (builder != null) {
                        url = builder.toString() + repeatingParams;
                    }
                    if (isInterrupted()) return;
                    // send request
                    try {
                        // When pingUrl returns false nothing is removed, and the thread stops so
                        // the batch waits for a later flush.
                        boolean ping = ((AnalyticsWrapper) analyticsUtils).pingUrl(url);
                        // clear sent batch
                        if (ping) {
                            int removed = removeSentEvents(batch);
                            // Each sent event must still be in the queue; if any was cleared or
                            // trimmed meanwhile, the run stops.
                            if (removed != count1) {
                                Log.e(LOG_TAG, "SendRequestsThread: Posted events cann't be removed!");
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "SendRequestsThread: exception while sending request", e);
                        FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                        return;
                    }
                }
            } catch (Throwable e) {
                Log.e(LOG_TAG, "SendRequestsThread", e);
                FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
            } finally {
                // Recorded before rescheduling, so the next flush waits a full interval after this
                // run unless forced.
                lastFlushTime = System.currentTimeMillis();

                if (!isInterrupted()) {
                    synchronized (pendingEvents) {
                        // Trims to EVENT_LIMITATION, then either stops the terminate service when
                        // the queue is empty and the wrapper reports too long in the background,
                        // or schedules another flush for what remains.
                        if (pendingEvents.size() > EVENT_LIMITATION) {
                            trimEventQueue();
                        }

                        if (pendingEvents.peek() == null) {
                            if (((AnalyticsWrapper) analyticsUtils).hasBeenInBackgroundTooLong()) {
                                ((AnalyticsWrapper) analyticsUtils).stopTerminateService();
                            }
                        } else {
                            scheduleFlush(false);
                        }
                    }
                }
            }
        }

        @SuppressLint({"CommitPrefEdits"})
        public final int removeSentEvents(List<EventWithNum> events) {
            synchronized (pendingEvents) {
                int k = 0;
                for (EventWithNum event : events) {
                    if (pendingEvents.remove(event)) {
                        k++;
                    }
                }
                return k;
            }
        }

        /**
         * Returns the oldest event plus the events after it whose common parameters equal the
         * first one's, ignoring timestamp values and idfa, up to BATCH_MAX_SIZE, stopping at the
         * first event that differs.
         */
        public final List<EventWithNum> collectBatch() {
            synchronized (pendingEvents) {
                final List<EventWithNum> result;
                final EventWithNum first;

                final Iterator<EventWithNum> iterator = pendingEvents.iterator();
                if (!iterator.hasNext()) {
                    return Collections.emptyList();
                }

                result = new ArrayList<>(BATCH_MAX_SIZE);
                result.add(first = iterator.next());

                final List<VMAnalyticManager.Param> params = first.event.commonParams;
                int size = params.size();

                final Map<String, String> values = new HashMap<>(size);
                for (VMAnalyticManager.Param param : params) {
                    if (!"idfa".equals(param.key)) {
                        values.put(param.key, param.value);
                    } else {
                        // size counts the non-idfa parameters that a matching event must account
                        // for.
                        size--;
                    }
                }

                int count;
                EventWithNum next;
                List<VMAnalyticManager.Param> nextParams;
                while (iterator.hasNext()) {
                    next = iterator.next();

                    count = 0;
                    nextParams = next.event.commonParams;
                    paramsLoop:
                    for (VMAnalyticManager.Param param : nextParams) {
                        switch (param.key) {
                            // A timestamp counts as a match whatever its value.
                            case "timestamp": {
                                //ignore
                                count++;
                                break;
                            }
                            // idfa neither counts nor breaks the loop, so events with and without
                            // it can share a batch.
                            case "idfa": {
                                // handle outside
                                break;
                            }
                            default: {
                                // stop at the first differing value
                                if (!TextUtils.equals(values.get(param.key), param.value)) {
                                    break paramsLoop;
                                }
                                count++;
                                break;
                            }
                        }
                    }
                    // Example: the first event has app=a, timestamp=1, idfa=x, so size is 2; a
                    // next event with app=a, timestamp=9 reaches count 2 and joins, while one with
                    // app=b breaks out and ends the batch.
                    if (count != size) {
                        break;
                    }

                    result.add(next);
                    if (result.size() >= BATCH_MAX_SIZE) {
                        break;
                    }
                }

                return result;
            }
        }

        /**
         * Appends event_num[i]=num&event[i]=name followed by &key[i]=value for each non-empty
         * parameter, where i is the event's index in the URL.
         */
        public final void appendEventParams(StringBuilder builder, int i, EventWithNum eventWithNum) {
            // event_num parameter
            builder.append("event_num")
                    .append('[')
                    .append(i)
                    .append(']')
                    .append('=')
                    .append(eventWithNum.num)
                    .append('&');

            // event parameter
            VMEvent event = eventWithNum.event;
            String paramIndex = '[' + String.valueOf(i) + ']' + '=';
            StringBuilder paramBuilder = new StringBuilder("event");
            paramBuilder.append(paramIndex)
                    .append(event.name);

            String value;
            for (VMAnalyticManager.Param param : event.params) {
                value = param.value;

                // Values are trimmed, cut to 256 characters before encoding, then URL-encoded;
                // null, empty or blank values are left out.
                if (!TextUtils.isEmpty(value)) {
                    value = value.trim();
                }

                if (!TextUtils.isEmpty(value)) {
                    if (value.length() > 256) {
                        value = value.substring(0, 256);
                    }

                    try {
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (Throwable e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        // If this also fails, the value becomes the placeholder encode_error.
                        try {
                            value = URLEncoder.encode(value, "utf-8");
                        } catch (Throwable e1) {
                            FirebaseCrashlytics.getInstance().recordException(e1);
                            e1.printStackTrace();
                            value = "encode_error";
                        }
                    }
                } else {
                    value = null;
                }

                if (!TextUtils.isEmpty(value)) {
                    paramBuilder.append('&').append(param.key).append(paramIndex)
                            .append(value);
                }
            }
            // Spaces left in the event name or parameter keys become underscores; encoded values
            // already carry spaces as '+', so they are unaffected: an event named photo saved
            // gives event[0]=photo_saved.
            String ret = paramBuilder.toString().replace(' ', '_');
            builder.append(ret);
        }
    }

    /**
     * Drops every queued event, under the same lock as batching and trimming.
     */
    public void clearEvents() {
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
    }

    /**
     * Stops all flushing and returns the events that were still queued, emptying the queue;
     * afterwards scheduleFlush does nothing because flushIntervalMillis is -1 and flushThread is
     * null.
     */
    public ArrayList<EventWithNum> stopAndCollectEvents() {
        flushIntervalMillis = -1;

        AtomicReference<AnalyticsFlushThread> localFlushThread = flushThread;
        if (localFlushThread != null) {
            Thread thread;
            flushThread = null;
            // getAndSet hands the thread out once even if another stop call runs at the same time.
            thread = localFlushThread.getAndSet(null);
            if (thread != null) {
                try {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "interrupt mAnalyticsFlushThread", e);
                    FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                }
            }
        }

        try {
            // Interrupting makes the sender stop at its next isInterrupted check and skip the
            // rescheduling in its finally block.
            Thread thread = sendRequestsThread;
            if (thread != null && thread.getState() != Thread.State.TERMINATED) {
                thread.interrupt();
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "interrupt thread", e);
            FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
        }

        AnalyticsWrapper analyticsWrapper = ((AnalyticsWrapper) analyticsUtils);
        // send screen duration of the current screen
        if (analyticsWrapper.currentScreen != null) {
            if (analyticsWrapper.screenEnterTime != -1) {
                // The time since pauseTime (0 when pauseTime is -1) is added to screenEnterTime
                // before the screen duration is tracked with the reason kill.
                long duration = analyticsWrapper.pauseTime == -1 ? 0 : SystemClock.uptimeMillis() - analyticsWrapper.pauseTime;
                analyticsWrapper.screenEnterTime += duration;
                analyticsWrapper.trackScreenDuration(
                        analyticsWrapper.currentScreen,
                        "kill", false);
            }
            AnalyticsEvent.logScreenState(analyticsWrapper.appContext, analyticsWrapper.currentScreen, "terminated", false);
        }

        // 400 is only an initial capacity; every queued event is copied.
        final ArrayList<EventWithNum> events = new ArrayList<>(400);
        events.addAll(pendingEvents);
        pendingEvents.clear();

        return events;
    }

    public final void scheduleFlush(final boolean force) {
        // Nothing to schedule with an empty queue or after stop.
        if (pendingEvents.peek() == null || flushIntervalMillis == -1) return;

        // actionTime 0 means send now; otherwise it is a full interval after the last flush, so
        // lastFlushTime 100000 with an interval of 30000 gives 130000.
        final long actionTime = force || isFlushDue() ?
                0 : (lastFlushTime + flushIntervalMillis);

        if (flushThread == null) return;

        // A thread is scheduled only when the target is more than 10 ms ahead; anything closer is
        // sent at once at the end.
        if ((actionTime - 10) > System.currentTimeMillis()) {
            synchronized (flushLock) {
                final AtomicReference<AnalyticsFlushThread> localFlushThread = flushThread;
                if (localFlushThread != null) {
                    final AnalyticsFlushThread thread = localFlushThread.get();
                    try {
                        if (thread != null) {
                            // A flush thread already aimed within 10 ms of this time is kept; any
                            // other one is interrupted and replaced.
                            if (Math.abs(actionTime - thread.scheduledTime) < 10) {
                                return; // already scheduled for this time
                            }
                            if (thread.getState() != Thread.State.TERMINATED) {
                                thread.interrupt();
                            }
                        }
                        //noinspection UnnecessaryLocalVariable
                        final AnalyticsFlushThread newThread = new AnalyticsFlushThread(actionTime);
                        localFlushThread.set(newThread);
                        // start only if the reference is still the current one
                        if (flushThread == localFlushThread) {
                            newThread.start();
                        }
                        return;
                    } catch (Throwable e) {
                        // After a failure here, control falls through to the immediate send below.
                        Log.e(LOG_TAG, "onStart", e);
                        FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                    }
                } else {
                    return;
                }
            }
        }
        // flush now
        trySendEvents(true, false);
    }

    public final IntentFilter wifiStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // retry sending once the network is back online
            if (((AnalyticsWrapper) analyticsUtils).isOnline()) {
                // Unregistering first keeps further network broadcasts from triggering more
                // retries.
                context.unregisterReceiver(this);
                trySendEvents(true, false);
            }
        }
    };

    /**
     * True when a positive interval has passed since lastFlushTime, or when lastFlushTime lies in
     * the future, as after the wall clock is set back. Example: last flush at 100000, interval
     * 30000 and now 131000 give true.
     */
    public final boolean isFlushDue() {
        if (flushIntervalMillis > 0) {
            final long targetTime = lastFlushTime + flushIntervalMillis;
            final long now = System.currentTimeMillis();
            if (targetTime <= now || lastFlushTime > now) {
                return true;
            }
        }

        return false;
    }

    /**
     * Waits until scheduledTime, then sends asynchronously if the interval has passed, or
     * schedules again otherwise.
     */
    public class AnalyticsFlushThread extends Thread {

        /**
         * Target wall-clock time in ms; scheduleFlush compares it so it does not restart an
         * equivalent thread.
         */
        public final long scheduledTime;

        public AnalyticsFlushThread(long actionTime) {
            this.scheduledTime = actionTime;
        }

        @Override
        public void run() {
            try {
                if (isInterrupted()) return;
                long diff = (scheduledTime - System.currentTimeMillis());
                if (diff > 1) {
                    // SystemClock.sleep does not throw on interrupt but keeps the interrupt flag,
                    // so the check after it ends a thread that was replaced or stopped during the
                    // sleep.
                    SystemClock.sleep(diff);
                    if (isInterrupted()) return;
                }

                if (isFlushDue()) {
                    trySendEvents(true, false);
                } else if (pendingEvents.peek() != null) {
                    scheduleFlush(false);
                }
            } catch (Throwable e) {
                Log.e(LOG_TAG, "AnalyticsFlushThread, actionTime = " + scheduledTime, e);
                FirebaseAnalyticsProvider.getInstance(appContext).logException(e);
                // Rethrown after reporting, so the thread ends with the exception.
                throw e;
            }
        }
    }

    /**
     * Declares no methods; this provider casts the instance it receives to AnalyticsWrapper.
     */
    public interface IVMAnalyticsUtils {
    }
}
