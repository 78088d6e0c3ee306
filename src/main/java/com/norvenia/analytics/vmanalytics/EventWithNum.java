package com.norvenia.analytics.vmanalytics;

/**
 * A queued event with its sequence number, sent as event_num.
 */
public class EventWithNum {
    public final VMEvent event;
    public final long num;

    public EventWithNum(VMEvent event, long num) {
        this.event = event;
        this.num = num;
    }
}
