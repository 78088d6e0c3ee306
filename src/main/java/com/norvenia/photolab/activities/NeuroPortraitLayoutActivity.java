/*
 * Hosts the neuro portrait layout picker. createIntent packs the chosen layout, a cleaned
 * processing result and a style id into extras, and onCreate unpacks them, builds a
 * NeuroLayoutsViewModel from the first crop model, and adds a preview fragment and a list
 * fragment. The view model gets the saved-instance bundle when it is created and writes back into
 * the outgoing bundle in onSaveInstanceState, so onCreate must have run first. The watermark flag
 * and the downloaded path come back from a child screen through onActivityResult and survive
 * recreation through Icepick @State.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.NeuroPortraitLayoutActivityPortrait;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutListFragment;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class NeuroPortraitLayoutActivity extends ToolbarActivity {

    private static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutActivity.class);

    /**
     * The layout must be non-null because its title is read here. The intent targets the
     * portrait subclass while Utils.isPortraitOnly holds.
     */
    public static Intent createIntent(Context context, ProcessingResultEvent processingEvent, TemplateModel layout, int styleId) {
        Intent result;
        result = new Intent(context, Utils.isPortraitOnly() ? NeuroPortraitLayoutActivityPortrait.class : NeuroPortraitLayoutActivity.class);

        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, layout);
        extras.putString(Intent.EXTRA_TITLE, layout.title);
        // The event is stored after passing through
        // NeuroPortraitStyleModel.getCleanStyleResultEvent, not as the caller gave it.
        extras.putParcelable(ProcessingResultEvent.EXTRA, NeuroPortraitStyleModel.getCleanStyleResultEvent(processingEvent));
        // onCreate reads this back with -1 as the default when the extra is missing.
        extras.putInt("style_id", styleId);

        result.putExtras(extras);
        return result;
    }

    @State
    public String mDownloadedFilePath;

    @State
    public boolean mWatermarkRemoved;

    /**
     * Set in onCreate from a ViewModelProvider, which hands back the same instance after a
     * configuration change while the activity scope lives.
     */
    public NeuroLayoutsViewModel viewModel;
    public ProcessingResultEvent processingEvent;
    public CropNRotateModel cropModel;
    public TemplateModel template;
    public int styleId;

    @Override
    public void showInitialTitle() {
        super.showInitialTitle();
        setTitleResource(R.string.neuro_portrait_select_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (7867 == requestCode) {
            // A null result intent resets the flag to false and the path to null, so a return
            // without data clears both.
            mWatermarkRemoved = data != null ? data.getBooleanExtra("wm_removed", false) : false;
            mDownloadedFilePath = data != null ?
                    data.getStringExtra("downloaded_path") : null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there are no extras to read, so the screen closes before any of them
        // is touched.
        if (intent == null) {
            finish();
            return;
        }

        super.setContentBackground(R.color.default_background);

        styleId = intent.getIntExtra("style_id", -1);
        processingEvent = intent.getParcelableExtra(ProcessingResultEvent.EXTRA);
        template = intent.getParcelableExtra(TemplateModel.EXTRA);
        // Only the first crop model is used, so the processing event must carry at least one.
        cropModel = (CropNRotateModel) processingEvent.getCropModels().get(0);

        // The factory receives savedInstanceState so the view model can restore its own state; on
        // a first launch this is null.
        ViewModelProvider.Factory vmFactory = new NeuroLayoutsViewModel.Factory(this,
                cropModel, processingEvent, styleId, savedInstanceState);
        ViewModel viewModel = new ViewModelProvider(this, vmFactory).get(NeuroLayoutsViewModel.class);

        this.viewModel = (NeuroLayoutsViewModel) viewModel;

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager restores the existing fragments, so a fragment is
        // added only when its container does not already hold that type; otherwise duplicates
        // would stack.
        if ((fm.findFragmentById(R.id.inner_fragment_container) instanceof NeuroPortraitLayoutViewFragment) == false) {
            Fragment f = NeuroPortraitLayoutViewFragment.newInstance(template);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.inner_fragment_container, f, NeuroPortraitLayoutViewFragment.TAG);
            ft.commit();
        }

        if ((fm.findFragmentById(R.id.bottom_fragment_container) instanceof NeuroPortraitLayoutListFragment) == false) {
            Fragment f = NeuroPortraitLayoutListFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.bottom_fragment_container, f, NeuroPortraitLayoutListFragment.TAG);
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // viewModel is assigned only in onCreate after the intent check, so this call relies on
        // onCreate having completed.
        viewModel.onSaveInstanceState(outState);
    }

    @Override
    public int getBaseContentLayout() {
        return R.layout.neuro_portrait_layout;
    }
}
