/*
 * Shows a processing result in a read-only CollageView and keeps its watermark in step with the
 * image. onViewCreated restores the collage from the arguments, or from saved state after
 * recreation. On first creation it adds the app watermark unless a flag or an existing watermark
 * rules that out, then sets the image. When the loader reports a load without a sticker, it posts
 * updateRunnable to refresh the watermark. collageView is shared by every callback and is null
 * outside the view's lifetime, so each posted task checks it. The tutorial popup is opened at most
 * once at a time, about a second after first creation.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.controls.tutorial.ShowPopupRunnable;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Read-only preview of the result being shared: the image with its stickers and, unless it was
 * removed or the result carries its own, the watermark that shares get.
 */
public class ShareFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(ShareFragment.class);

    /**
     * Set in onViewCreated and set back to null in onDestroyView, so runnables and public calls
     * that arrive late must check it.
     */
    public CollageView collageView;
    /**
     * Non-null while the tutorial is up; it blocks a second popup and is cleared by the dismiss
     * listener and by onDestroyView.
     */
    public PopupWindow tutorialPopup;

    /**
     * Gives the watermark the image under it again (for its colours and blur) once the image is
     * shown; cancelled by the activity before a save or share reads the collage.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable runs from a post, so the fragment or its view may already be gone.
            if (UtilsCommon.isDead(ShareFragment.this) || collageView == null) {
                return;
            }
            WatermarkStickerDrawable watermark = collageView.getWatermarkSticker();
            // Both the watermark and the image must exist; otherwise the collage is only redrawn.
            if (watermark != null && collageView.getDrawable() != null) {
                watermark.setDrawable(collageView.getDrawable(), collageView.getImageUri());
            }
            collageView.invalidate();
        }
    };

    public static ShareFragment newInstance(double sessionId, ProcessingResultEvent result, Bundle collage,
                                            boolean watermarkRemoved, boolean embeddedWatermark) {
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(ProcessingResultEvent.EXTRA, result);
        args.putParcelable("EXTRA_IMAGE_URI", result.resultUri);
        args.putBundle("EXTRA_COLLAGE", collage);
        args.putBoolean("wm_removed", watermarkRemoved);
        args.putBoolean("embedded_wm", embeddedWatermark);
        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The app's watermark image (a drawable resource). */
    public static Uri getWatermarkUri(Context context) {
        // Builds an android.resource URI from the package name and the numeric resource id, not
        // the resource's name.
        return Uri.parse(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + R.drawable.watermark);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        collageView = view.findViewById(R.id.collageView);
        // Turns off editing and zoom and clips to the image bounds, so the preview cannot be
        // changed.
        collageView.setEditable(false);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(true);
        final RequestManager requestManager = Glide.with(this);
        collageView.setImageLoader(new SimpleAsyncImageLoader(requestManager) {
            @Override
            public CollageView getCollageView() {
                return collageView;
            }

            @Override
            public Context getContext() {
                return ShareFragment.this.getContext();
            }

            @Override
            public void onLoaded(Uri uri, com.norvenia.stickers.controls.StickerDrawable sticker) {
                // Only loads reported without a sticker schedule the update. Removing before
                // posting keeps at most one pending run, so several such loads in quick succession
                // give a single refresh.
                if (sticker == null && collageView != null) {
                    collageView.removeCallbacks(updateRunnable);
                    collageView.post(updateRunnable);
                }
            }
        });

        // After recreation the saved collage wins over the arguments, so a watermark removed since
        // creation stays removed.
        Bundle collage = savedInstanceState != null ? savedInstanceState.getBundle("collage_state")
                : args.getBundle("EXTRA_COLLAGE");
        collageView.loadFromBundle(collage);
        boolean watermarkRemoved = args.getBoolean("wm_removed");
        boolean embedded = args.getBoolean("embedded_wm");
        // Only on first creation: a restored collage already holds the watermark or its absence.
        // The findAnyWatermark check avoids adding a second one when the passed collage already
        // has one.
        if (savedInstanceState == null && !watermarkRemoved && !embedded && collageView.findAnyWatermark() == null) {
            collageView.addSticker(new WatermarkStickerDrawable(getContext(), getWatermarkUri(requireContext()), null, "right-bottom",
                    null, null, null, true, false, collageView.imageLoader));
        }
        collageView.setImageUri((Uri) args.getParcelable("EXTRA_IMAGE_URI"));

        if (savedInstanceState == null && !ShareTutorialLayout.isTutorialShown(requireContext())) {
            // Delayed by 1000 ms; showTutorial checks again whether the fragment is resumed and
            // the root has been laid out.
            collageView.postDelayed(this::showTutorial, 1000);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (collageView != null) {
            Bundle state = new Bundle();
            // prepareForSave runs before saveState. The result is stored under "collage_state",
            // the key onViewCreated reads on restore.
            collageView.prepareForSave();
            collageView.saveState(state);
            outState.putBundle("collage_state", state);
        }
    }

    @Override
    public void onDestroyView() {
        if (collageView != null) {
            // Drops a pending watermark refresh before the view is released.
            collageView.removeCallbacks(updateRunnable);
        }
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
            tutorialPopup = null;
        }
        // Cleared last, after the callbacks and the popup that still use it.
        collageView = null;
        super.onDestroyView();
    }

    /** The watermark was paid off: it leaves the preview (and so every later share). */
    public void onWatermarkRemoved() {
        if (collageView == null) {
            return;
        }
        WatermarkStickerDrawable watermark;
        // Loops until findAnyWatermark finds none, so every watermark sticker in the collage is
        // removed, not just the first.
        while ((watermark = collageView.findAnyWatermark()) != null) {
            collageView.removeSticker(watermark);
        }
    }

    /** Points at the share list and at the watermark, once. */
    public void showTutorial() {
        // Returns when the fragment is not resumed, a popup is already open, or the view is gone.
        if (UtilsCommon.isDead(this) || !isResumed() || tutorialPopup != null || collageView == null) {
            return;
        }
        BaseActivity activity = (BaseActivity) requireActivity();
        View root = activity.findViewById(R.id.base_content_parent);
        View shareList = activity.findViewById(R.id.share_list);
        // The popup takes the root's height, so an unlaid root (height 0) means no tutorial on
        // this call.
        if (root == null || root.getHeight() == 0) {
            return;
        }
        final ShareTutorialLayout layout = new ShareTutorialLayout(activity);
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, root.getHeight(), true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        tutorialPopup = popup;
        // Clears the field on any dismissal, so a later call can open the tutorial again.
        popup.setOnDismissListener(() -> tutorialPopup = null);
        Runnable show = new ShowPopupRunnable<>(popup, layout, root, "share_tutorial", true);
        show.run();
        final WatermarkStickerDrawable watermark = collageView.getWatermarkSticker();
        // Posted to the layout so the tips are placed after the popup's layout has run.
        layout.post(() -> {
            if (UtilsCommon.isDead(this) || collageView == null) {
                return;
            }
            layout.shareEntry = layout.positionTip(shareList, layout.shareTip, null, layout.shareEntry);
            android.graphics.RectF watermarkRect = null;
            if (watermark != null) {
                android.graphics.RectF image = collageView.updateImageRect();
                // stickerBounds holds fractions of the image rect. With an image at left 100 and
                // width 800, a left bound of 0.75 maps to 100 + 0.75 × 800 = 700 px.
                watermarkRect = new android.graphics.RectF(
                        image.left + watermark.stickerBounds.left * image.width(),
                        image.top + watermark.stickerBounds.top * image.height(),
                        image.left + watermark.stickerBounds.right * image.width(),
                        image.top + watermark.stickerBounds.bottom * image.height());
            }
            // With no watermark the tip gets a null target view and a null rect.
            layout.watermarkEntry = layout.positionTip(watermark != null ? collageView : null,
                    layout.watermarkTip, watermarkRect, layout.watermarkEntry);
            layout.invalidate();
        });
    }
}
