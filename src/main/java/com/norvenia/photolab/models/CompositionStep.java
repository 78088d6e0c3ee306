/*
 * Pairs a template with the photo slots it was run on and with a bundle of server output. The
 * plain constructors always start with an empty bundle; only the Parcel constructor restores a
 * saved one. initStepContent turns crop models, together with the matching processing inputs, into
 * fresh slot copies. getResultContent and isContentEquals look over those slots. The parcel order
 * is the superclass fields, then the slots, then the bundle.
 */
package com.norvenia.photolab.models;

import android.os.Bundle;
import android.os.Parcel;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One step of a composition: a template together with the photo slots it was run on. outOptions
 * keeps what the server returned for the step (result size, variants, alternative masks).
 */
public class CompositionStep extends TemplateModel {

    public final ArrayList<CropNRotateModel> contents;
    public final Bundle outOptions;

    /**
     * Null contents become an empty list; the list passed in is kept, not copied.
     */
    public CompositionStep(TemplateModel template, ArrayList<CropNRotateModel> contents) {
        super(template);
        this.contents = contents != null ? contents : new ArrayList<CropNRotateModel>();
        this.outOptions = new Bundle();
    }

    /**
     * The same template with new contents; the server options start empty.
     */
    public CompositionStep(CompositionStep step, ArrayList<CropNRotateModel> contents) {
        // The cast chooses the TemplateModel overload, so this runs the constructor above instead
        // of calling itself.
        this((TemplateModel) step, contents);
    }

    /**
     * The slots of a single template run: one per input photo, each taking over what its
     * processing input ended with.
     */
    public static ArrayList<CropNRotateModel> initStepContent(CropNRotateModel[] cropModels, ImageProcessModel[] imageProcessModels) {
        ArrayList<CropNRotateModel> contents = new ArrayList<>();
        // Null input gives an empty list.
        if (cropModels == null) {
            return contents;
        }
        for (int i = 0; i < cropModels.length; i++) {
            // Each slot is a copy that keeps its result and fixed roles; as the copy constructor
            // shows, the lock is dropped.
            CropNRotateModel model = new CropNRotateModel(cropModels[i], cropModels[i].isResult(), cropModels[i].isFixed());
            // If fewer processing models than crops are given, the later slots keep their copied
            // crop; with 3 crops and 2 models, the third slot is unchanged.
            if (imageProcessModels != null && i < imageProcessModels.length) {
                model.setFromImageProcessModel(imageProcessModels[i]);
            }
            contents.add(model);
        }
        return contents;
    }

    public CropNRotateModel getResultContent() {
        // Returns the first result slot, or null when no slot has that role.
        for (CropNRotateModel model : contents) {
            if (model.isResult()) {
                return model;
            }
        }
        return null;
    }

    public boolean isContentEquals(CropNRotateModel[] models) {
        // Compares in order, element by element, using CropNRotateModel.equals; null input gives
        // false.
        return models != null && contents.equals(Arrays.asList(models));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        UtilsCommon.writeArrayList(out, contents, flags);
        // Written after the slots, matching the Parcel constructor.
        out.writeBundle(outOptions);
    }

    protected CompositionStep(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        ArrayList<CropNRotateModel> readContents = UtilsCommon.readArrayList(in, classLoader);
        // Nulls read from the parcel become empty values, so contents and outOptions are never
        // null.
        this.contents = readContents != null ? readContents : new ArrayList<CropNRotateModel>();
        Bundle options = in.readBundle(classLoader);
        this.outOptions = options != null ? options : new Bundle();
    }

    public static final ClassLoaderCreator<CompositionStep> CREATOR = new ClassLoaderCreator<CompositionStep>() {
        @Override
        public CompositionStep createFromParcel(Parcel source, ClassLoader loader) {
            return new CompositionStep(source, loader == null ? CompositionStep.class.getClassLoader() : loader);
        }

        @Override
        public CompositionStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CompositionStep[] newArray(int size) {
            return new CompositionStep[size];
        }
    };
}
