/*
 * Builds the photo chooser intents that start the neuro portrait flow. They use the first style in
 * the settings whose template is stored in the database, wrapped as a NeuroPortraitStyleModel.
 * Both builders return null when no such style exists, so callers must check for null.
 */
package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;

/**
 * Entry into neuro portraits: the photo chooser for the first configured style.
 */
public final class NeuroPortraitHelper {

    /**
     * Only static helpers; no instances.
     */
    private NeuroPortraitHelper() {
    }

    public static boolean isNeuroPortrait(TemplateModel template) {
        // True for style models and their subclasses; false for null.
        return template instanceof NeuroPortraitStyleModel;
    }

    /**
     * The template of the first style of the config, or null when there is none or its template is
     * not stored.
     */
    private static NeuroPortraitStyleModel getFirstStyleModel(Context context) {
        Settings.NeuroPortrait neuroPortrait = Settings.get(context).neuroPortrait;
        if (neuroPortrait == null || neuroPortrait.styles == null) {
            return null;
        }
        // Styles are tried in config order and null entries are skipped: for [null, A not stored,
        // B stored] the model is built from B.
        for (Settings.NeuroPortrait.Style style : neuroPortrait.styles) {
            if (style == null) continue;
            TemplateModel template = new DbHelper(context).getTemplateById(style.id);
            if (template != null) {
                // The combo id becomes a decimal string, so 42 becomes "42"; a style with no combo
                // gets a null id.
                return new NeuroPortraitStyleModel(template, style.mCombo != null ? Long.toString(style.mCombo.id) : null);
            }
        }
        return null;
    }

    public static Intent builtPhotoChooserIntent(Context context, boolean cameraMode) {
        NeuroPortraitStyleModel model = getFirstStyleModel(context);
        return model == null ? null : NewPhotoChooserActivity.createIntent(context, model, cameraMode);
    }

    public static Intent builtEntryPointIntent(Context context) {
        NeuroPortraitStyleModel model = getFirstStyleModel(context);
        return model == null ? null : NewPhotoChooserActivity.createIntent(context, model);
    }
}
