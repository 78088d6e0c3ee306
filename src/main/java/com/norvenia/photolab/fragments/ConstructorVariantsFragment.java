/*
 * Builds the variant strip again on every bind from a private copy of the variant list. The copy
 * is refreshed through setVariants, and when the view is created the activity's mVariants and
 * mActiveVariantIndex are used. A tap on a thumbnail, or on the trailing add button, changes the
 * variants through the ConstructorActivity. The strip itself only rebinds when setVariants is
 * called again.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of the constructor's variants: one thumbnail per variant (its latest result, else its
 * photo), the active one fully opaque, and a button that adds a variant with the same steps for
 * another photo. A tap on a thumbnail makes that variant active.
 */
public class ConstructorVariantsFragment extends Fragment {
    public static final String TAG = UtilsCommon.getTag(ConstructorVariantsFragment.class);
    public static final float INACTIVE_ALPHA = 0.5f;

    public ViewGroup listView;
    public final List<ConstructorModel> variants = new ArrayList<>();
    /**
     * Position in variants that is drawn opaque and selected. Every other thumbnail gets
     * INACTIVE_ALPHA.
     */
    public int activeIndex;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.constructor_variants, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.variants_list);
        // Only a ConstructorActivity host supplies variants. With any other host the strip stays
        // empty until setVariants is called.
        if (getActivity() instanceof ConstructorActivity) {
            ConstructorActivity activity = (ConstructorActivity) getActivity();
            setVariants(activity.mVariants, activity.mActiveVariantIndex);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a bind after the view is destroyed returns early instead of adding views
        // to a detached layout.
        listView = null;
        super.onDestroyView();
    }

    /**
     * Copies the list's elements into this fragment's own list. Later additions to the caller's
     * list are not shown until setVariants runs again.
     */
    public void setVariants(List<ConstructorModel> variants, int activeIndex) {
        this.variants.clear();
        if (variants != null) {
            this.variants.addAll(variants);
        }
        this.activeIndex = activeIndex;
        bind();
    }

    public void bind() {
        if (listView == null || UtilsCommon.isDead(this)) return;
        // Every bind rebuilds all children, so the view count is always one per variant plus the
        // add button.
        listView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(listView.getContext());
        for (int i = 0; i < variants.size(); i++) {
            // Captured as a final copy because the click listener needs the index of this
            // particular thumbnail.
            final int index = i;
            ImageView item = (ImageView) inflater.inflate(R.layout.constructor_variant_item, listView, false);
            // With 3 variants and activeIndex 1, the alphas are 0.5, 1 and 0.5, and only the
            // middle one is selected.
            item.setAlpha(i == activeIndex ? 1f : INACTIVE_ALPHA);
            item.setSelected(i == activeIndex);
            Uri thumbnail = getThumbnailUri(variants.get(i));
            // When there is no thumbnail, the item keeps whatever its layout shows.
            if (thumbnail != null) {
                Glide.with(this).load(thumbnail).centerCrop().into(item);
            }
            item.setOnClickListener(v -> {
                if (UtilsCommon.isDead(this) || !(getActivity() instanceof ConstructorActivity)) return;
                ((ConstructorActivity) getActivity()).setActiveVariant(index);
            });
            listView.addView(item);
        }

        // The add button reuses the thumbnail layout, and it is always the last child.
        ImageView add = (ImageView) inflater.inflate(R.layout.constructor_variant_item, listView, false);
        add.setScaleType(ImageView.ScaleType.CENTER);
        add.setImageResource(R.drawable.stckr_ic_add);
        add.setContentDescription(getString(R.string.constructor_add_variant));
        add.setOnClickListener(v -> addVariant());
        listView.addView(add);
    }

    /**
     * A new variant with the active variant's steps and no photo: the photo chooser comes up for
     * it.
     */
    public void addVariant() {
        if (UtilsCommon.isDead(this) || !(getActivity() instanceof ConstructorActivity)) return;
        ConstructorActivity activity = (ConstructorActivity) getActivity();
        // A second tap within the activity's recent-action window is ignored. The action time is
        // updated only for a tap that goes through.
        if (activity.isRecentAction()) return;
        activity.updateActionTime();
        // The new variant is built from the active variant and gets the index it will have in the
        // list: with 2 variants it is 2.
        activity.mVariants.add(new ConstructorModel(activity.getActiveVariant(), activity.mVariants.size()));
        // Size minus one is the variant just added, so it becomes the active one.
        activity.setActiveVariant(activity.mVariants.size() - 1);
    }

    /**
     * Uses the latest result when it has a non-empty uri, and otherwise the cropped original
     * photo.
     */
    public static Uri getThumbnailUri(ConstructorModel model) {
        ProcessingResultEvent result = model.getFinalResult();
        if (result != null && !UtilsCommon.isEmptyUri(result.resultUri)) {
            return result.resultUri;
        }
        return model.getCroppedOriginalUri();
    }
}
