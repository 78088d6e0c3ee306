package com.norvenia.analytics.vmanalytics;

import java.util.List;

/**
 * One event as handed to the providers: its own params, and the common params (device, session,
 * timestamp) that were current when it was logged.
 */
public class VMEvent {
    public final String name;
    public final List<VMAnalyticManager.Param> params;
    public final List<VMAnalyticManager.Param> commonParams;

    public VMEvent(String name, List<VMAnalyticManager.Param> params, List<VMAnalyticManager.Param> commonParams) {
        this.name = name;
        this.params = params;
        this.commonParams = commonParams;
    }

    public int estimateLength() {
        int length = name.length();
        for (VMAnalyticManager.Param param : params) {
            length += param.key.length() + (param.value == null ? 4 : param.value.length()) + 2;
        }
        return length;
    }

    public void appendTo(StringBuilder sb) {
        sb.append(name);
        for (VMAnalyticManager.Param param : params) {
            sb.append(' ').append(param.key).append('=').append(param.value);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(estimateLength());
        appendTo(sb);
        return sb.toString();
    }
}
