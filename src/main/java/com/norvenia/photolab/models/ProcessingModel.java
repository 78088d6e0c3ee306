package com.norvenia.photolab.models;

import android.content.Context;

/**
 * What the processing server is asked to run for one template step: the kind of API method, plus
 * the optional caption text and watermark text sent with it.
 */
public class ProcessingModel {

    /**
     * Declaration order is the template's api type number: 0 collage, 1 caricature, 2 avatar.
     */
    public enum ApiType {
        COLLAGE, CARICATURE, AVATAR
    }

    public final TemplateModel templateModel;
    // Neither text is set by any screen of the app yet; null sends none.
    public final String user_text;
    public final String watermark;

    public ProcessingModel(Context context, TemplateModel templateModel) {
        this.templateModel = templateModel;
        this.user_text = null;
        this.watermark = null;
    }

    public ApiType getApiType() {
        int apiType = templateModel.apiType;
        return apiType >= 0 && apiType < ApiType.values().length ? ApiType.values()[apiType] : ApiType.COLLAGE;
    }
}
