/*
 * Multi-photo setup screen opened with a ProcessingResultEvent. createIntent packs the event,
 * while the event, the expanded flag and mFixed are @State fields kept across recreation.
 * showInitialTitle sets a close icon and the multi-photo title.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionMultiphotoSetupActivityPortrait;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionMultiphotoSetupActivity extends ToolbarActivity {
    public static final String TAG = UtilsCommon.getTag(CompositionMultiphotoSetupActivity.class);

    @State
    public ProcessingResultEvent mProcessingResultEvent;

    /**
     * False on a fresh launch; after recreation it takes the saved value.
     */
    @State
    public boolean mMoreExpanded;

    /**
     * Starts as Fixed.create(-1) on a fresh launch; after recreation the saved value replaces it.
     */
    @State
    public Fixed mFixed = Fixed.create(-1);

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.stckr_ic_close);
        setTitleResource(R.string.mixes_multi_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

    public static Intent createIntent(Context context, ProcessingResultEvent event) {

        // Launches the portrait subclass while Utils.isPortraitOnly holds, with the event stored
        // under ProcessingResultEvent.EXTRA.
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionMultiphotoSetupActivityPortrait.class : CompositionMultiphotoSetupActivity.class);
        intent.putExtra(ProcessingResultEvent.EXTRA, event);

        return intent;
    }
}
