package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import com.bumptech.glide.RequestManager;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Set;

/**
 * Effect list of the neuro-portrait screen. It has no "none" item in front, so its first effect
 * sits at the head of the list.
 */
public class NeuroPortraitEffectGroup extends PostprocessingEffectGroup {
    public static final String TAG = UtilsCommon.getTag(NeuroPortraitEffectGroup.class);

    public NeuroPortraitEffectGroup(Context context, RequestManager requestManager,
                                    Set<String> multiTemplateIds, OnItemLongClickListener longClickListener) {
        super(context, requestManager, multiTemplateIds, longClickListener);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
