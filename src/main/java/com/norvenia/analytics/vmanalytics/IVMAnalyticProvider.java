package com.norvenia.analytics.vmanalytics;

/**
 * A destination of analytics events. Important events are to be sent without waiting for the next
 * scheduled flush.
 */
public interface IVMAnalyticProvider {
    void addEvent(VMEvent event, boolean isImportant);
}
