/*
 * Holds information about one composition: createIntent packs the CompositionModel under
 * TemplateModel.EXTRA, and showInitialTitle sets a close icon and the info title.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionInfoActivityPortrait;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionInfoActivity extends ToolbarActivity {
    private static final String TAG = UtilsCommon.getTag(CompositionInfoActivity.class);

    /**
     * Launches the portrait subclass while Utils.isPortraitOnly holds. The CompositionModel is
     * stored under TemplateModel.EXTRA, the same key CompositionEditActivity uses for it.
     */
    public static Intent createIntent(Context context, CompositionModel model) {

        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionInfoActivityPortrait.class : CompositionInfoActivity.class);

        intent.putExtra(TemplateModel.EXTRA, model);

        return intent;
    }

    @State
    public CompositionModel mCompositionModel;

    @Override
    public void showInitialTitle() {
        // Uses the close icon rather than the back arrow that the description and effect screens
        // show.
        showNavigationButton(R.drawable.stckr_ic_close);
        setTitleResource(R.string.mixes_info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
