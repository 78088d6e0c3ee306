package com.norvenia.photolab.wastickers;

import android.os.Bundle;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Processing of the sticker tab (OpeProcessor action 6): the sticker template is applied to the
 * uploaded photos like any template, and its result is posted for the session.
 */
public final class WAProcessorUtils {

    private WAProcessorUtils() {
    }

    public static void process(OpeProcessor processor, double sessionId, ImageProcessModel[] processModels,
                               TemplateModel template, CropNRotateModel[] models, int action,
                               int detectFacesStatus, Bundle args) throws Exception {
        AnalyticsInfo analyticsInfo = AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.WAStickerTab,
                models == null ? 0 : models.length);
        ProcessorState state = new ProcessorState(processor, sessionId, processModels, template, template,
                analyticsInfo, models, action, detectFacesStatus, false, null, null, false, -1);
        processor.processState(state);
    }
}
