/*
 * Event that carries a ProcessorStateData, with the time argument passed to the base event as its
 * session value.
 */
package com.norvenia.photolab.events;

import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProcessingVariantEvent extends BaseEvent {
    public final ProcessorStateData stateData;

    static {
        UtilsCommon.getTag(ProcessingVariantEvent.class);
    }

    public ProcessingVariantEvent(double eventTime, ProcessorStateData stateData) {
        super(eventTime);
        this.stateData = stateData;
    }
}
