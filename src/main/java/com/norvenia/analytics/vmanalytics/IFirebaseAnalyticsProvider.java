/*
 * An event destination that can also record exceptions.
 */
package com.norvenia.analytics.vmanalytics;

public interface IFirebaseAnalyticsProvider extends IVMAnalyticProvider {
    void logException(Throwable throwable);
}
