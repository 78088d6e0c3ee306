/*
 * Shows the postprocessing bottom block: an optional tab list and an effect list whose templates
 * are loaded for the selected tab through a LoaderManager loader. The selected tab and effect live
 * in mResultInfo, which is saved with the fragment's state and shared with PostprocessingActivity.
 * A tab click writes the new tab into mResultInfo and restarts the loader. Each finished load
 * looks for the previously chosen effect in the new list and asks the activity to reapply it or
 * reset it. updateSelection copies mResultInfo onto both adapters, and the first layouts of the
 * two lists together decide when the effects tutorial appears.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.NeuroPortraitEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingNoEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingTabGroup;
import com.norvenia.photolab.controls.recycler.FilledLinearLayoutManager;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.tutorial.EffectsListTutorial;
import com.norvenia.photolab.loaders.PostprocessingCursorLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own loader callbacks, as the bound-item callback of effectGroup and as the
 * resolver that adds send parameters for contentViewsCollector.
 */
public class PostprocessingListFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<List<TemplateModel>>,
        PostprocessingEffectGroup.OnBindedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = UtilsCommon.getTag(PostprocessingListFragment.class);

    /**
     * Fixed id of the single template loader; initLoader and restartLoader both use it, so a
     * restart replaces that loader, and onLoadFinished ignores any other id.
     */
    private static final int LOADER_ID = 1635147001;

    @State
    public ResultInfo mResultInfo;

    @State
    public boolean mFirstOnGlobalLayoutCalled = false;

    /**
     * Decides the group layout: NEURO_PORTRAIT has no no-effect item and stores effect positions
     * one above the adapter position.
     */
    @State
    public Postprocessing.Kind mPostprocessingKind;

    /**
     * Combines the no-effect group (absent for NEURO_PORTRAIT) with effectGroup; it is attached to
     * effectList only when a load finishes.
     */
    public GroupRecyclerViewAdapter adapter;
    /**
     * Null when there are fewer than two tabs.
     */
    public PostprocessingTabGroup tabGroup;
    public PostprocessingEffectGroup effectGroup;

    /**
     * Comes from Settings and may be null or empty; then updateSelection does nothing and
     * onCreateLoader finishes the activity.
     */
    public PostprocessingTab[] tabs;

    public RecyclerView effectList;
    public RecyclerView tabList;

    /**
     * Batches which effects were viewed and sends them with the parameters from addSendParams; it
     * is flushed on pause and before a tab switch, so views from the old tab go out before the new
     * tab loads.
     */
    public final ContentViewsCollector<Integer, String> contentViewsCollector =
            new ContentViewsCollector<>(200, "postprocessing_effects_collector", this, true);

    public PostprocessingListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_bottom_block, container, false);
    }

    @Override
    public void onPause() {
        contentViewsCollector.flush();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Final because the tab click listener reads it for analytics.
        final TemplateModel templateModel = args.getParcelable(TemplateModel.EXTRA);
        // Read from the arguments on every creation, so this overwrites the restored @State value.
        mPostprocessingKind = args.getParcelable(Postprocessing.Kind.EXTRA);

        // After recreation mResultInfo already holds the restored selection, and reading the
        // arguments again would discard it.
        if (savedInstanceState == null) {
            mResultInfo = args.getParcelable(ResultInfo.EXTRA);
        }

        final PostprocessingActivity activity = (PostprocessingActivity) requireActivity();

        // Without a result there is nothing to post-process, so the screen closes and no view
        // setup runs.
        if (mResultInfo == null) {
            activity.finish();
            return;
        }

        final RequestManager glide = Glide.with(this);

        // Tabs depend on the kind and on the main result's source count, type and parameters;
        // onCreateLoader passes the same values to the loader.
        tabs = Settings.getPostprocessingTabs(activity, mPostprocessingKind,
                mResultInfo.mainProcessingResult.getSourceCount(), mResultInfo.mainProcessingResult.sourceType,
                mResultInfo.mainProcessingResult.getSourceParams());

        tabList = view.findViewById(R.id.tab_list);
        tabList.setLayoutManager(new FilledLinearLayoutManager(activity));

        // With two or more tabs, an unset selection (-1) becomes the first tab, stored as (0,
        // tabs[0].legacyId).
        if (tabs != null && tabs.length > 1) {
            ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();

            if (tabPosition.tabPosition == -1) {
                tabPosition = new ResultInfo.PostprocessingTabPosition(0, tabs[0].legacyId);
                mResultInfo.select(tabPosition);
            }

            tabGroup = new PostprocessingTabGroup(activity, tabs, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, View view) {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this) ||
                            mResultInfo == null || tabGroup == null)
                        return;

                    int position = vh.getAdapterPosition();
                    // A click on a holder with no adapter position, or on the tab already
                    // selected, changes nothing.
                    if (position == RecyclerView.NO_POSITION ||
                            (position == mResultInfo.getSelectedTabPosition().tabPosition))
                        return;

                    contentViewsCollector.flush();

                    PostprocessingTab tab = tabGroup.getItem(position);
                    if (tab == null)
                        return;

                    // The source type is reported as COMBO for composition templates and as FX
                    // otherwise.
                    AnalyticsEvent.postprocessingTabSelected(getContext(), templateModel.getProcessingLegacyId(), tab.legacyId,
                            position, mPostprocessingKind, (templateModel instanceof CompositionModel) ?
                                    AnalyticsEvent.PostprocessingSourceType.COMBO :
                                    AnalyticsEvent.PostprocessingSourceType.FX);

                    // The selection is written before the restart because onCreateLoader reads the
                    // chosen tab from mResultInfo.
                    mResultInfo.select(new ResultInfo.PostprocessingTabPosition(position, tab.legacyId));
                    getLoaderManager().restartLoader(LOADER_ID, null, PostprocessingListFragment.this);
                }
            }, mResultInfo.mainProcessingResult.getSourceCount(), mResultInfo.mainProcessingResult.sourceType);
            tabList.setAdapter(tabGroup);

            // Posted so the scroll runs after this setup pass; the bounds check ignores a saved
            // position beyond the current tabs.
            tabList.post(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                        return;
                    }
                    int tabPosition = mResultInfo.getSelectedTabPosition().tabPosition;
                    if (tabPosition >= 0 && tabGroup.tabs.length > tabPosition) {
                        tabList.scrollToPosition(tabPosition);
                    }
                }
            });
        } else {
            // no need for a tab list with fewer than two tabs
            tabList.setVisibility(View.GONE);
        }

        effectList = view.findViewById(android.R.id.list);

        int dpMargin = activity.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider);
        effectList.addItemDecoration(new ListSpacingItemDecoration(dpMargin));

        // One listener instance serves the effect items of both branches.
        final PostprocessingEffectGroup.OnItemLongClickListener listener =
                new PostprocessingListFragmentEffectListener(this, glide);

        ArrayList<GroupAdapter> groups = new ArrayList<>(2);

        // NEURO_PORTRAIT gets only the effect group, so its items start at adapter position 0;
        // other kinds get the no-effect item at position 0 followed by the effects.
        if (mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT) {
            groups.add(effectGroup = new NeuroPortraitEffectGroup(
                            activity,
                            glide,
                            Collections.unmodifiableSet(activity.mPostprocessingResults.keySet()),
                            listener)
            );
        } else {
            groups.add(0,
                    new PostprocessingNoEffectGroup(activity, glide,
                            mResultInfo.mainProcessingResult.originalImage,
                            mResultInfo.mainProcessingResult.originalImageParams,
                            new PostprocessingEffectGroup.OnItemLongClickListener() {
                                @Override
                                public void onItemClick(RecyclerView.ViewHolder vh, View view) {
                                    if (UtilsCommon.isDead(PostprocessingListFragment.this) ||
                                            adapter == null || mResultInfo == null)
                                        return;
                                    // Clicking the no-effect item while it is selected does
                                    // nothing; otherwise the activity drops the effect at the
                                    // current selected position.
                                    if (adapter.selectedPosition == vh.getAdapterPosition()) {
                                        return;
                                    }
                                    FragmentActivity fragmentActivity = getActivity();
                                    if (fragmentActivity instanceof PostprocessingActivity) {
                                        ((PostprocessingActivity) fragmentActivity).resetEffect(mResultInfo.getSelectedEffectPosition());
                                    }
                                }

                                @Override
                                public boolean onItemLongClick(RecyclerView.ViewHolder vh, View view) {
                                    // Returning false means a long press on the no-effect item
                                    // opens no preview.
                                    return false;
                                }

                                @Override
                                public void onItemLongClickEnd(RecyclerView.ViewHolder vh, View view) {

                                }
                            },
                            new PostprocessingNoEffectGroup.OnException() {
                                @Override
                                public void onException(Exception e) {
                                    // The source thumbnail could not be loaded.
                                    AnalyticsUtils.recordException(e, getContext());
                                }
                            }
                    )
            );
            groups.add(effectGroup = new PostprocessingEffectGroup(activity,
                            glide,
                            Collections.unmodifiableSet(activity.mPostprocessingResults.keySet()),
                            listener)
            );
        }

        // Set on whichever effect group the branch above created.
        effectGroup.bindedCallback = this;

        adapter = new GroupRecyclerViewAdapter(TAG, groups);
        adapter.selectionEnabled = true;

        // Syncs the unlock hint and the tab selection before any templates exist; the effect
        // selection may find no match until the first load.
        updateResultInfo(mResultInfo);

        // After recreation, initLoader reuses an existing loader with this id and delivers its
        // data again rather than loading anew.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        final ViewTreeObserver observer = effectList.getViewTreeObserver();
        if (observer != null) {
            // Each list calls showEffectsTutorial once on its first layout and then removes its
            // own listener.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this))
                        return;

                    showEffectsTutorial(PostprocessingListFragment.this);

                    Utils.removeOnGlobalLayoutListener(effectList, observer, this);
                }
            });
        }

        final ViewTreeObserver tabListObserver = tabList.getViewTreeObserver();
        if (tabListObserver != null) {
            tabListObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                        return;
                    }

                    showEffectsTutorial(PostprocessingListFragment.this);

                    Utils.removeOnGlobalLayoutListener(tabList, tabListObserver, this);
                }
            });
        }
    }

    /**
     * The first call only records that one list has been laid out; every later call shows the
     * tutorial unless the activity blocks it. Full tutorial mode is chosen when the list tutorial
     * was not yet shown under the constructor or postprocessing key, or when the effects hint was
     * not shown.
     */
    public static void showEffectsTutorial(final PostprocessingListFragment that) {
        if (!that.mFirstOnGlobalLayoutCalled) {
            that.mFirstOnGlobalLayoutCalled = true;
        } else {
            FragmentActivity activity = that.getActivity();
            if (activity instanceof PostprocessingActivity) {
                PostprocessingActivity postprocessingActivity = (PostprocessingActivity) activity;
                if (!postprocessingActivity.isTutorialBlocked()) {
                    final boolean isTutorial = !EffectsListTutorial.wasShown(postprocessingActivity,
                            postprocessingActivity.mTemplateModel instanceof ConstructorModel ? ConstructorActivity.TAG : PostprocessingActivity.TUTORIAL_TAG) ||
                            !postprocessingActivity.isEffectsHintShown();
                    postprocessingActivity.showEffectsListTutorial(isTutorial);
                }
            }
        }
    }

    @Override
    public void addSendParams(StringBuilder sb) {
        // Views are tagged postprocessing for EFFECTS and GIF, and construct for every other kind.
        AnalyticsEvent.appendContentViewsParams(getContext(), (mPostprocessingKind == Postprocessing.Kind.EFFECTS ||
                mPostprocessingKind == Postprocessing.Kind.GIF) ?
                "postprocessing" : "construct", null, sb);
    }

    /**
     * Replaces the shared selection state. The unlock hint follows isInProgress; when that flag
     * flips, updateSelection is forced to set the selection again even if the position is
     * unchanged.
     */
    public void updateResultInfo(final ResultInfo resultInfo) {
        this.mResultInfo = resultInfo;

        boolean inProgress = mResultInfo.isInProgress();

        boolean neroChanged = effectGroup != null && inProgress != effectGroup.showUnlockHint;
        if (neroChanged) {
            effectGroup.showUnlockHint = inProgress;
        }
        updateSelection(neroChanged);
    }

    /**
     * Copies mResultInfo onto the tab and effect adapters; it does nothing until the result, the
     * adapter and a non-empty tab array exist.
     */
    public final void updateSelection(final boolean forceReselect) {
        if (mResultInfo == null || adapter == null || UtilsCommon.isEmpty(tabs)) {
            return;
        }

        ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();

        boolean tadScroll = false;
        if (tabGroup != null && tabs.length > 1) {
            // -1 selects the first tab only when tabGroup has no selection yet; an explicit
            // position that differs from the shown one is applied and marks the effect list for
            // scrolling.
            if (tabPosition.tabPosition == -1) {
                if (tabGroup.selectedPosition == RecyclerView.NO_POSITION) {
                    tabGroup.setSelectedPosition(0); //in case there is no a preselected group, perform sel to 0(base) group
                }
            } else if (tabGroup.selectedPosition != tabPosition.tabPosition) {
                tabGroup.setSelectedPosition(tabPosition.tabPosition);
                tadScroll = true;
            }
        }

        ResultInfo.PostprocessingPosition resultPosition = mResultInfo.getSelectedEffectPosition();

        int selectedPos = RecyclerView.NO_POSITION;

        /*
        check no effect group - always on the 1st position
        */
        if (resultPosition.effectPosition == 0) {
            selectedPos = 0;
        } else if (resultPosition.templateModel != null) {
            // Effects are matched by legacyId against the loaded templates, not by the stored
            // position; no match leaves NO_POSITION, which clears the selection.
            String resultEffectId = resultPosition.effectLegacyId;

            int i = 0;
            boolean found = false;
            List<TemplateModel> list = effectGroup.templates;
            if (list != null) {
                for (TemplateModel model : list) {
                    if (UtilsCommon.isEqual(model.legacyId, resultEffectId)) {
                        found = true;
                        break;
                    }
                    i++;
                }
            }
            if (found) {
                // Converts the index inside effectGroup into the position in the combined adapter.
                selectedPos = adapter.getGlobalPosition(effectGroup, i);
            }
        }

        if (adapter.selectedPosition != selectedPos) {
            adapter.setSelectedPosition(selectedPos);
        } else if (forceReselect && selectedPos != RecyclerView.NO_POSITION) {
            // Clearing first and then setting the same position makes the adapter register a
            // change.
            adapter.setSelectedPosition(RecyclerView.NO_POSITION);
            adapter.setSelectedPosition(selectedPos);
        }

        if (tadScroll) {
            // After a tab change the effect list scrolls to the selection, or to its start when
            // nothing is selected.
            effectList.scrollToPosition(selectedPos != RecyclerView.NO_POSITION ? selectedPos : 0);
        }
    }

    @Override
    public Loader<List<TemplateModel>> onCreateLoader(int id, Bundle args) {
        // Resolves which tab to load. An empty tab array finishes the activity but still returns a
        // loader with a null tab.
        PostprocessingTab selectedTab = null;

        if (UtilsCommon.isEmpty(tabs)) {
            requireActivity().finish();
        } else {
            ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();
            if (tabPosition.tabPosition == -1) {
                selectedTab = tabs[0];
            } else {
                // A stored tab is used only if its legacyId matches, checked first at its stored
                // index and then by scanning all tabs. For example, stored (3, "a") with "a" now
                // at index 1 loads tabs[1].
                if (!TextUtils.isEmpty(tabPosition.tabLegacyId)) {
                    if (tabPosition.tabPosition < tabs.length) {
                        PostprocessingTab tab = tabs[tabPosition.tabPosition];
                        if (tab != null && tabPosition.tabLegacyId.equals(tab.legacyId)) {
                            selectedTab = tab;
                        }
                    }
                    if (selectedTab == null) {
                        for (PostprocessingTab tab : tabs) {
                            if (tab != null && tabPosition.tabLegacyId.equals(tab.legacyId)) {
                                selectedTab = tab;
                                break;
                            }
                        }
                    }
                }
                // With no id or no match, the selection resets to NO_GROUP_TAB_POSITION and the
                // first tab loads.
                if (selectedTab == null) {
                    mResultInfo.select(ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION);
                    selectedTab = tabs[0];
                }
            }
        }

        return new PostprocessingCursorLoader(getContext(), mPostprocessingKind,
                selectedTab, mResultInfo.mainProcessingResult.getSourceCount(),
                mResultInfo.mainProcessingResult.sourceType,
                mResultInfo.mainProcessingResult.getSourceParams());
    }

    @Override
    public void onLoadFinished(Loader<List<TemplateModel>> loader, List<TemplateModel> data) {
        // A load that arrives after the fragment is gone is dropped.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        switch (loader.getId()) {
            case LOADER_ID: {
                if (data == null || mResultInfo == null) return; //do not set adapter if there is no info
                // The old selection and its group are read before setTemplates because the item
                // count and group bounds change with the new data; getPositionInfo is asked only
                // about positions inside the current count.
                ResultInfo.PostprocessingPosition old = mResultInfo.getSelectedEffectPosition();
                int oldEffectCount = adapter.getItemCount();
                GroupRecyclerViewAdapter.PositionInfo posInfo =
                        oldEffectCount > old.effectPosition ?
                                adapter.getPositionInfo(old.effectPosition) : null;
                // Templates are always handed over, even when the steps below leave the applied
                // effect alone.
                effectGroup.setTemplates(data);

                //if tab was changed in the meantime do not change UI entities
                if (mResultInfo.getSelectedTabPosition().tabPosition != old.tabPosition ||
                        posInfo == null || posInfo.group != effectGroup) {
                    break;
                }

                FragmentActivity activity = getActivity();

                if (!(activity instanceof PostprocessingActivity)) {
                    break;
                }

                // index of the previously selected template in the new list, -1 if it is gone
                int adapterEffectIndex = -1;
                // This lookup uses equals on the whole template, unlike the legacyId match in
                // updateSelection; effectPosition 0 is never looked up.
                if (old.effectPosition != 0 && old.templateModel != null && effectGroup.templates != null) {
                    int index = 0;
                    for (TemplateModel t : effectGroup.templates) {
                        if (old.templateModel.equals(t)) {
                            adapterEffectIndex = index;
                            break;
                        }
                        index++;
                    }
                }

                // -1 equals NO_POSITION, so this means the template is gone from the new list and
                // the activity resets the effect.
                if (adapterEffectIndex == RecyclerView.NO_POSITION) {
                    ((PostprocessingActivity) activity).resetEffect(mResultInfo.getSelectedEffectPosition());
                    break;
                }

                int matchedEffectPosition = adapter.getGlobalPosition(effectGroup, adapterEffectIndex);
                // NEURO_PORTRAIT positions are stored shifted by one, as the effect listener stores them.
                if (matchedEffectPosition != RecyclerView.NO_POSITION
                        && mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT) {
                    matchedEffectPosition++;
                }
                // A matching position means the applied effect still fits the list, so nothing is
                // redone.
                if (matchedEffectPosition == RecyclerView.NO_POSITION || matchedEffectPosition == old.effectPosition) {
                    break;
                }

                // Outside NEURO_PORTRAIT, position 0 is the no-effect item, so landing there
                // resets the effect instead of applying one.
                if (matchedEffectPosition == 0 && mPostprocessingKind != Postprocessing.Kind.NEURO_PORTRAIT) {
                    ((PostprocessingActivity) activity).resetEffect(mResultInfo != null
                            ? mResultInfo.getSelectedEffectPosition()
                            : ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION);
                    break;
                }

                // Reapplies the same template under its new position and its old tab, without a
                // thumbnail view.
                TemplateModel template = old.templateModel;

                ((PostprocessingActivity) activity).applyEffect(new ResultInfo.PostprocessingPosition(
                        old.tabPosition, old.tabLegacyId, matchedEffectPosition,
                        template.legacyId, template), false, null);
            }
            break;
            default:
                // Loads from other ids leave the list untouched.
                return;
        }

        // The adapter is attached on the first delivered load, so the list stays empty until
        // templates arrive; later loads keep the same adapter.
        RecyclerView.Adapter adp = effectList.getAdapter();
        if (adp != adapter) {
            effectList.setAdapter(adapter);
        }
        updateSelection(false);
    }

    @Override
    public void onLoaderReset(Loader<List<TemplateModel>> loader) {
        if (effectList != null) {
            // Detaches the adapter so the list shows no stale templates once the loader's data is
            // reset.
            effectList.setAdapter(null);
        }
    }
}
