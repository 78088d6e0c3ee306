package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionEffectActivity extends ToolbarActivity {

    @State
    public TemplateModel mTemplateModel;

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.ic_back);
        setTitleResource(R.string.mixes_combos_with_effect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

    /**
     * Launches the portrait subclass while Utils.isPortraitOnly holds. The model travels under the
     * literal key "template", not TemplateModel.EXTRA, so whoever reads it must use that key.
     */
    public static Intent createIntent(Context context, TemplateModel model) {

        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionEffectActivityPortrait.class : CompositionEffectActivity.class);
        intent.putExtra("template", model);

        return intent;
    }
}
