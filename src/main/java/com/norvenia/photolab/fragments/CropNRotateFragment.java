/*
 * Lets the user turn each chosen photo and sets its crop to the template's aspect. The models come
 * from the saved state when there is one, else from the arguments, and every model gets its crop
 * set before the first one is shown. Turning a photo changes its rotation and then recomputes its
 * crop, because a quarter turn swaps width and height. The next button sends the models down one
 * of three paths: wait for upload and return them, return them at once to a calling activity, or
 * start processing and open ResultActivity with the same sessionId.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The crop screen of the chosen photo: it is turned in steps of 90 degrees and cropped to the
 * template's aspect around its centre. The next button starts the processing and opens the result,
 * or, when the screen was opened for a result, hands the photos back (after their upload when
 * "wait_for_upload" is set).
 */
public class CropNRotateFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(CropNRotateFragment.class);

    public TemplateModel template;
    public double sessionId;
    /**
     * Read from the "wait_for_upload" argument. When it is true, onNext goes through the upload
     * dialog before finishing.
     */
    public boolean waitForUpload;
    /**
     * Owned by this fragment and saved in onSaveInstanceState, so rotations and crops survive
     * recreation.
     */
    public ArrayList<CropNRotateModel> models;
    /**
     * Index into models of the photo shown. It starts at 0 unless it was saved.
     */
    public int currentIndex;

    public ImageView imageView;
    public ImageButton rotateButton;
    public ImageButton fabButton;

    public int getLayoutId() {
        return R.layout.crop_n_rotate_fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        template = args.getParcelable(TemplateModel.EXTRA);
        sessionId = args.getDouble("session_id", BaseEvent.DEFAULT_SESSION_ID);
        waitForUpload = args.getBoolean("wait_for_upload", false);
        // Saved models take priority over the arguments, otherwise a recreated screen would lose
        // the user's turns.
        if (savedInstanceState != null && savedInstanceState.containsKey(CropNRotateModel.TAG)) {
            models = savedInstanceState.getParcelableArrayList(CropNRotateModel.TAG);
            currentIndex = savedInstanceState.getInt("current_index");
        } else {
            CropNRotateModel[] array = Utils.getParcelableArray(args, CropNRotateModel.TAG, CropNRotateModel[].class);
            // Missing arguments give an empty list. getCurrent then returns null, and onNext does
            // nothing.
            models = array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
        }

        imageView = view.findViewById(R.id.crop_image);
        rotateButton = view.findViewById(R.id.crop_rotate_button);
        fabButton = view.findViewById(R.id.crop_fab);

        rotateButton.setOnClickListener(v -> {
            if (UtilsCommon.isDead(CropNRotateFragment.this)) return;
            rotateCurrent();
        });
        fabButton.setOnClickListener(v -> {
            if (UtilsCommon.isDead(CropNRotateFragment.this)) return;
            onNext();
        });

        FragmentActivity activity = requireActivity();
        // The button is visible in both cases. The entry animation plays only on a first creation
        // without "show_fab_immediately".
        if (activity.getIntent().getBooleanExtra("show_fab_immediately", false) || savedInstanceState != null) {
            fabButton.setVisibility(View.VISIBLE);
        } else {
            fabButton.setVisibility(View.VISIBLE);
            fabButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.help_control_show));
        }

        // Crops are set for every model, not only the shown one, so photos the user never looks at
        // still match the template.
        for (int i = 0; i < models.size(); i++) {
            applyAspect(i);
        }
        showCurrent();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (models != null) {
            outState.putParcelableArrayList(CropNRotateModel.TAG, models);
            outState.putInt("current_index", currentIndex);
        }
    }

    public final CropNRotateModel getCurrent() {
        // Returns null when currentIndex is outside the list, and the callers check for that.
        return currentIndex >= 0 && currentIndex < models.size() ? models.get(currentIndex) : null;
    }

    public void showCurrent() {
        CropNRotateModel model = getCurrent();
        if (model == null || imageView == null) return;
        // The cached copy is preferred, and the source uri is used only when there is no cache.
        Glide.with(this).load(model.uriPair.cache != null ? model.uriPair.cache : model.uriPair.source.uri)
                .error(R.drawable.image_error_placeholder)
                .into(imageView);
        imageView.setRotation(model.cropNRotate.rotateDegrees);
        // Uses the same conditions as the guard in rotateCurrent, so the button is disabled
        // exactly when a tap would be ignored.
        rotateButton.setEnabled(!model.isLockedOrResult() && !model.isFixed());
    }

    public final void rotateCurrent() {
        CropNRotateModel model = getCurrent();
        if (model == null || model.isLockedOrResult() || model.isFixed()) return;
        // Turns in 90-degree steps that wrap: 270 + 90 gives 360, which becomes 0.
        model.cropNRotate.rotateDegrees = (model.cropNRotate.rotateDegrees + 90) % 360;
        // The crop is recomputed after the turn because the turned photo's width and height are
        // swapped.
        applyAspect(currentIndex);
        // A new value of 0 is animated to 360, so the view keeps turning forward from 270. The end
        // action then sets 0, which looks the same.
        imageView.animate().rotation(model.cropNRotate.rotateDegrees == 0 ? 360 : model.cropNRotate.rotateDegrees)
                .setDuration(200)
                .withEndAction(() -> imageView.setRotation(model.cropNRotate.rotateDegrees))
                .start();
    }

    /**
     * Crops the turned photo to the largest centred rect of the template's aspect for its place,
     * in parts of the photo (0..1). A photo of unknown size or a template without aspects keeps
     * the whole photo.
     */
    public final void applyAspect(int index) {
        CropNRotateModel model = models.get(index);
        if (model.isLockedOrResult() || model.isFixed()) return;
        // Each photo index has its own aspects, and only the first one is used. Aspect is width
        // over height, since cropHeight is cropWidth divided by it.
        float[] aspects = template == null ? null : template.getAspectInMaxPhoto(index);
        Size size = model.uriPair.source.size;
        if (aspects == null || aspects.length == 0 || aspects[0] <= 0 || size == null || size.width <= 0 || size.height <= 0) {
            model.cropNRotate.cropRect = null;
            return;
        }
        // At 90 or 270 degrees the photo's sides are swapped before the crop is fitted.
        boolean turned = model.cropNRotate.rotateDegrees % 180 != 0;
        float width = turned ? size.height : size.width;
        float height = turned ? size.width : size.height;
        float aspect = aspects[0];
        // Example: a 4000x3000 photo turned 90 degrees becomes 3000 wide and 4000 high. With
        // aspect 1, cropWidth is min(3000, 4000) = 3000 and cropHeight is 3000. That gives left 0
        // and top (4000-3000)/2/4000 = 0.125, so the rect is 0, 0.125, 1, 0.875.
        float cropWidth = Math.min(width, height * aspect);
        float cropHeight = cropWidth / aspect;
        float left = (width - cropWidth) / 2f / width;
        float top = (height - cropHeight) / 2f / height;
        model.cropNRotate.cropRect = new RectF(left, top, 1f - left, 1f - top);
    }

    public void onNext() {
        final FragmentActivity activity = getActivity();
        if (UtilsCommon.isDead(this) || activity == null || models.isEmpty()) return;
        // A snapshot of the current models, which all three paths use.
        final CropNRotateModel[] result = models.toArray(new CropNRotateModel[0]);
        if (waitForUpload) {
            // The models are returned only from onComplete, with the items the dialog hands back
            // rather than the snapshot.
            WaitCacheNUploadDialogFragment.show(activity, true, sessionId, result, new WaitCacheNUploadDialogFragment.Callback() {
                @Override
                public boolean onCancel() {
                    return false;
                }

                @Override
                public void onComplete(ArrayList<CropNRotateModel> items) {
                    // The upload can finish after the activity is gone, and then nothing is
                    // returned.
                    if (UtilsCommon.isDestroyed(activity)) return;
                    finishWithResult(activity, items.toArray(new CropNRotateModel[0]));
                }

                @Override
                public boolean onError(Throwable ex) {
                    return false;
                }
            });
        } else if (activity.getCallingActivity() != null) {
            finishWithResult(activity, result);
        } else {
            // When offline, a toast is shown and the screen stays open so the user can try again.
            if (!UtilsCommon.isOnline(activity)) {
                Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                return;
            }
            try {
                // Processing starts before the result screen opens, and both use the same
                // sessionId.
                OpeProcessor.startProcessing(activity, sessionId, template, result);
                Intent intent = ResultActivity.createIntent(activity, sessionId, template, result, AdType.NONE, false);
                if (activity instanceof UploaderSensitiveActivity) {
                    ((UploaderSensitiveActivity) activity).attachThemeExtra(intent);
                    ((UploaderSensitiveActivity) activity).prepareForNextScreen();
                }
                startActivity(intent);
                // The crop screen is closed so going back from the result does not return here.
                activity.finish();
            } catch (Throwable e) {
                // Any failure while starting is only logged, and the crop screen stays open.
                Log.e(TAG, "onNext", e);
            }
        }
    }

    public static void finishWithResult(Activity activity, CropNRotateModel[] models) {
        Intent data = new Intent();
        // The models go under CropNRotateModel.TAG with RESULT_OK, the same key this screen reads
        // from its arguments.
        data.putExtra(CropNRotateModel.TAG, models);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
