package com.norvenia.photolab.models.neuroport;

import android.os.Parcel;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.TemplateModel;

/**
 * The template of a neuro portrait style; mComboId is the composition run over the portrait
 * afterwards, null when the style has none.
 */
public class NeuroPortraitStyleModel extends TemplateModel {

    // where a styled result keeps the plain portrait it was made from
    public static final String EXTRA_CLEAN_STYLE_RESULT = "neuro_clean_style_result";

    public final String mComboId;

    public NeuroPortraitStyleModel(TemplateModel template, String comboId) {
        super(template);
        this.mComboId = comboId;
    }

    /**
     * The portrait before the style's composition ran, when the event holds one; the event itself
     * otherwise.
     */
    public static ProcessingResultEvent getCleanStyleResultEvent(ProcessingResultEvent event) {
        if (event == null) {
            return null;
        }
        event.getCustomData().setClassLoader(ProcessingResultEvent.class.getClassLoader());
        ProcessingResultEvent clean = event.getCustomData().getParcelable(EXTRA_CLEAN_STYLE_RESULT);
        return clean != null ? clean : event;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mComboId);
    }

    protected NeuroPortraitStyleModel(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        this.mComboId = in.readString();
    }

    public static final ClassLoaderCreator<NeuroPortraitStyleModel> CREATOR = new ClassLoaderCreator<NeuroPortraitStyleModel>() {
        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel source, ClassLoader loader) {
            return new NeuroPortraitStyleModel(source, loader == null ? NeuroPortraitStyleModel.class.getClassLoader() : loader);
        }

        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public NeuroPortraitStyleModel[] newArray(int size) {
            return new NeuroPortraitStyleModel[size];
        }
    };
}
