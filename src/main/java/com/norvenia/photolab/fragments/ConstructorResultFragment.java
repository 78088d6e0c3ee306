package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

/**
 * The result screen of the constructor's active variant. mActiveIndex is the position shown: a
 * step index, or one past the last step (the text position) when the combo has texts. A step
 * without a result is sent for processing; texts added on the last position are kept in the
 * variants (commitPendingChanges), and an added effect becomes a step after the shown one.
 */
public class ConstructorResultFragment extends ResultFragment {
    public static final String TAG = UtilsCommon.getTag(ConstructorResultFragment.class);
    public static final String EXTRA_ACTIVE_INDEX = "active_index";

    public int mActiveIndex;
    public boolean mInAddText;
    public int variantIndex;
    public ConstructorModel model;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mActiveIndex = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_ACTIVE_INDEX)
                : args != null ? args.getInt(EXTRA_ACTIVE_INDEX, 0) : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_ACTIVE_INDEX, mActiveIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConstructorActivity activity = getConstructorActivity();
        if (activity != null) {
            setupMenu(activity);
            setData(activity.mActiveVariantIndex, activity.getActiveVariant(), -1);
        }
    }

    /**
     * The constructor's toolbar actions: share, or done for a combo started from the web.
     */
    public void setupMenu(ConstructorActivity activity) {
        activity.clearMenu();
        activity.inflateToolbarMenu(R.menu.constructor);
        Menu menu = activity.getMenu();
        if (menu == null) return;
        boolean fromWeb = activity.hasDeeplinkData();
        MenuItem share = menu.findItem(R.id.menu_share);
        if (share != null) {
            share.setVisible(!fromWeb);
        }
        MenuItem done = menu.findItem(R.id.menu_done);
        if (done != null) {
            done.setVisible(fromWeb);
        }
        // the shown step: changed (the activity's edit mode) or removed in every variant
        MenuItem editStep = menu.findItem(R.id.edit);
        if (editStep != null) {
            editStep.setOnMenuItemClickListener(item -> editStep());
        }
        MenuItem deleteStep = menu.findItem(R.id.delete);
        if (deleteStep != null) {
            deleteStep.setOnMenuItemClickListener(item -> deleteStep());
        }
    }

    /**
     * Opens postprocessing on the input of the shown step; the effect chosen replaces the step
     * (ConstructorActivity.mIsEdit), and the steps after it are processed again.
     */
    public boolean editStep() {
        ConstructorActivity activity = getConstructorActivity();
        int index = getAnalyticsIndex();
        if (activity == null || model == null || UtilsCommon.isDead(this) || !model.hasResult(index)) return false;
        commitPendingChanges();
        ProcessingResultEvent input = model.getPreviousResultEvent(index - 1);
        activity.mActiveIndex = index;
        activity.mIsEdit = true;
        activity.startPostprocessing(input != null ? input : activity.buildResultEvent(model), new Pair[]{null});
        return true;
    }

    /**
     * Removes the shown step from every variant; the steps after it are processed again.
     */
    public boolean deleteStep() {
        ConstructorActivity activity = getConstructorActivity();
        int index = getAnalyticsIndex();
        if (activity == null || model == null || UtilsCommon.isDead(this) || model.isCurrentlyProcessing()
                || !model.hasStep(index)) return false;
        commitPendingChanges();
        for (ConstructorModel variant : activity.mVariants) {
            variant.deleteStep(index);
        }
        activity.mTargetIndex = Math.min(index, model.getStepsSize() - 1);
        activity.refreshContentFragments();
        return true;
    }

    @Nullable
    public ConstructorActivity getConstructorActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof ConstructorActivity ? (ConstructorActivity) activity : null;
    }

    /**
     * Shows the variant's result at targetIndex (-1 keeps the shown position).
     */
    public void setData(int variantIndex, ConstructorModel model, int targetIndex) {
        this.variantIndex = variantIndex;
        this.model = model;
        if (targetIndex != -1) {
            mActiveIndex = targetIndex;
        }
        mActiveIndex = Math.max(0, Math.min(mActiveIndex, getLastPosition()));
        showActive();
    }

    /**
     * The last position: the text position when the combo has texts, else the last step.
     */
    public int getLastPosition() {
        return model == null ? 0 : Math.max(0, model.getStepsSize() - (model.hasTextModels() ? 0 : 1));
    }

    /**
     * The step whose result is shown.
     */
    public int getAnalyticsIndex() {
        return model == null ? 0 : Math.max(0, Math.min(mActiveIndex, model.getStepsSize() - 1));
    }

    public final void showActive() {
        ConstructorActivity activity = getConstructorActivity();
        if (model == null || activity == null || UtilsCommon.isDead(this)) return;
        int index = getAnalyticsIndex();
        ProcessingResultEvent result = model.getResult(index);
        activity.setProgressVisible(model.isCurrentlyProcessing());
        if (result != null) {
            boolean lastPosition = mActiveIndex == getLastPosition();
            Bundle collage = lastPosition ? CollageView.textModelsToBundle(model.getTextModels()) : null;
            if (!UtilsCommon.isEqual(result.resultUri, imageUri) || collage != null) {
                updateResult(result.resultUri, collage, result.resultId, EditableMask.getBodyMasks(result));
            }
        } else if (model.isErrorIndex(index)) {
            ErrorHandler.showError(getContext(), model.getError(index), collageView);
        } else {
            activity.processStep(index);
        }
    }

    /**
     * Keeps the texts of the last position in every variant.
     */
    public void commitPendingChanges() {
        ConstructorActivity activity = getConstructorActivity();
        if (model == null || activity == null || collageView == null || mActiveIndex != getLastPosition()) return;
        ArrayList<Bundle> texts = CollageView.extractTextModels(getCollageState());
        boolean hadTexts = model.hasTextModels();
        activity.setTextModels(texts);
        // the text position comes after the last step once there are texts
        if (!hadTexts && model.hasTextModels()) {
            mActiveIndex = getLastPosition();
        }
    }

    /**
     * Closes the text editing; true when it was open.
     */
    public boolean closeTextEditor() {
        boolean open = mInAddText || (editPanel != null && editPanel.isShown());
        mInAddText = false;
        if (open) {
            closeEditPanel();
        }
        return open;
    }

    @Override
    public void onEditText(TextStickerDrawable sticker) {
        mInAddText = true;
        super.onEditText(sticker);
    }

    @Override
    public void onTextEdited(int stickerIndex, @Nullable String text) {
        mInAddText = false;
        super.onTextEdited(stickerIndex, text);
        commitPendingChanges();
    }

    /**
     * An effect chosen in postprocessing is added as a step after the shown one.
     */
    @Override
    public void openPostprocessing(Postprocessing.Kind kind) {
        ConstructorActivity activity = getConstructorActivity();
        if (activity == null || model == null || UtilsCommon.isDead(this)) {
            super.openPostprocessing(kind);
            return;
        }
        int index = getAnalyticsIndex();
        ProcessingResultEvent result = model.getResult(index);
        if (result == null) return;
        commitPendingChanges();
        activity.mActiveIndex = index;
        activity.mIsEdit = false;
        View collage = activity.findViewById(R.id.collageView);
        @SuppressWarnings("unchecked")
        Pair<View, String>[] sharedElements = collage != null
                ? new Pair[]{new Pair<>(collage, "collage")} : new Pair[]{null};
        activity.startPostprocessing(result, sharedElements);
    }
}
