/*
 * Handles taps, long presses and press release on effect items of PostprocessingListFragment,
 * reading its public adapter, effectGroup, mResultInfo and kind. A tap on a new effect asks
 * PostprocessingActivity to apply it under the selected tab. A tap on the already selected
 * multi-template effect reopens editing with its last composition step. A long press opens a
 * preview popup that lasts until the press ends.
 */
package com.norvenia.photolab.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingNoEffectGroup;
import com.norvenia.photolab.controls.tutorial.EffectsListHint;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PostprocessingListFragmentEffectListener implements PostprocessingEffectGroup.OnItemLongClickListener {

    /**
     * Non-null while a preview popup is open; it blocks further long-press popups and is cleared
     * only in onItemLongClickEnd.
     */
    public PopupWindow popupWindow;
    public final PostprocessingListFragment listFragment;
    public final RequestManager requestManager;

    public PostprocessingListFragmentEffectListener(PostprocessingListFragment listFragment,
                                                    RequestManager requestManager) {
        this.listFragment = listFragment;
        this.requestManager = requestManager;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, View view) {
        if (UtilsCommon.isDead(listFragment) || listFragment.mResultInfo == null)
            return;

        int postition = vh.getAdapterPosition();
        if (postition == RecyclerView.NO_POSITION) {
            return;
        }

        GroupRecyclerViewAdapter.PositionInfo posInfo =
                listFragment.adapter.getPositionInfo(postition);
        // Only items of effectGroup are handled here; the no-effect item has its own listener in
        // the fragment.
        if (posInfo == null || posInfo.group != listFragment.effectGroup) return;

        TemplateModel item = listFragment.effectGroup.getItem(posInfo.positionInGroup);
        if (item == null) return;

        boolean selected = listFragment.adapter.selectedPosition == postition;
        // A tap on the selected item counts only as a multi-template edit: the item must be
        // multi-template, nothing may be in progress, and the last result's composition step must
        // carry this item's legacyId.
        CompositionStep lastStep =
                !selected || !item.isMultiTemplate() || listFragment.mResultInfo.isInProgress() ?
                        null : listFragment.mResultInfo.getLastResultEvent().getCompositionStep();

        boolean multiEdit = lastStep != null && TextUtils.equals(item.legacyId, lastStep.legacyId);

        if (selected && !multiEdit) {
            return;
        }

        FragmentActivity activity = listFragment.getActivity();
        if (!(activity instanceof PostprocessingActivity)) {
            return;
        }

        ResultInfo.PostprocessingTabPosition tab =
                listFragment.mResultInfo.getSelectedTabPosition();

        // For NEURO_PORTRAIT the stored position is one above the adapter position, so adapter
        // position 2 is stored as 3; onLoadFinished adds the same one when it remaps.
        ResultInfo.PostprocessingPosition position = new ResultInfo.PostprocessingPosition(
                tab.tabPosition,
                tab.tabLegacyId,
                posInfo.position + (listFragment.mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT ? 1 : 0),
                item.legacyId,
                item
        );

        // A multi-template edit passes the last step's crop models with true, and a plain apply
        // passes false; both cast vh to ItemHolder for the thumbnail, so vh must be an effect
        // holder.
        if (multiEdit) {
            ArrayList<CropNRotateModel> models = lastStep.contents;
            ((PostprocessingActivity) activity).applyMultiTemplateEffect(
                    position, models.toArray(new CropNRotateModel[models.size()]),
                    true, ((PostprocessingEffectGroup.ItemHolder) vh).thumbnailView);
        } else {
            ((PostprocessingActivity) activity).applyEffect(position,
                    false, ((PostprocessingEffectGroup.ItemHolder) vh).thumbnailView);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder vh, View anchor) {
        // No preview for NEURO_PORTRAIT, while a popup is open, or before the adapter and
        // effectGroup exist.
        if (UtilsCommon.isDead(listFragment) || popupWindow != null || listFragment.adapter == null || listFragment.effectGroup == null || listFragment.mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT)
            return false;

        FragmentActivity activity = listFragment.getActivity();
        if (!(activity instanceof PostprocessingActivity)) {
            return false;
        }

        int posititon = vh.getAdapterPosition();
        GroupRecyclerViewAdapter.PositionInfo posInfo =
                listFragment.adapter.getPositionInfo(posititon);
        if (posInfo == null) return false;

        TemplateModel item = listFragment.effectGroup.getItem(posInfo.positionInGroup);
        if (item == null) return false;
        // A preview needs both an original and a result URL.
        if (TextUtils.isEmpty(item.originalUrl)
                || TextUtils.isEmpty(item.resultUrl)) return false;

        View content = ((PostprocessingActivity) activity).findViewById(R.id.base_content_parent);
        if (content == null) return false;

        popupWindow = EffectsListHint.showPopup(requestManager, content, anchor, item);
        // On dismiss, the holder at effectGroup's first adapter position has its selected flag set
        // from the adapter's selection, but only if that holder is a no-effect item.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                PostprocessingActivity activity = (PostprocessingActivity) listFragment.getActivity();
                if (activity != null) {
                    RecyclerView.ViewHolder vh = listFragment.effectList.findViewHolderForAdapterPosition(
                            listFragment.adapter.getGlobalPosition(listFragment.effectGroup, 0));
                    if (vh instanceof PostprocessingNoEffectGroup.NoEffectHolder) {
                        vh.itemView.setSelected(listFragment.adapter.selectedPosition == listFragment.adapter.getGlobalPosition(listFragment.effectGroup, 0));
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void onItemLongClickEnd(RecyclerView.ViewHolder vh, View anchor) {
        if (UtilsCommon.isViewDead(anchor)) return;

        if (popupWindow != null) {
            // Clearing the field is what lets the next long press open another popup.
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
