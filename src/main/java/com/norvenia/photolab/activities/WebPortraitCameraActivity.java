/*
 * Camera screen for the web flows. Photos taken here either go through the crop screen, which also
 * uploads them, or are uploaded behind a wait dialog. The uploaded models are then returned with
 * RESULT_OK. onActivityResult forwards a result from the crop screen or from the web photo chooser
 * only when it carries models under CropNRotateModel.TAG.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.photolab.fragments.CropNRotateFragment;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera of the web flows: the photos taken (cropped first when "show_crop" is set) are
 * uploaded and handed back as a RESULT_OK extra under CropNRotateModel.TAG, like
 * WebPhotoChooserActivity does. Its gallery button goes to that chooser, or back to it when the
 * camera was opened from there.
 */
public class WebPortraitCameraActivity extends PortraitCameraActivity {
    public static final String EXTRA_SHOW_CROP = "show_crop";
    public static final String EXTRA_FROM_WEB_CHOOSER = "from_web_chooser";

    public boolean showCrop;

    public static Intent createIntent(Context context, TemplateModel template, boolean showCrop, boolean fromWebChooser) {
        Intent intent = new Intent(context, WebPortraitCameraActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, template);
        extras.putBoolean(EXTRA_SHOW_CROP, showCrop);
        extras.putBoolean(EXTRA_FROM_WEB_CHOOSER, fromWebChooser);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to true when missing. Without any intent, showCrop is false.
        showCrop = getIntent() != null && getIntent().getBooleanExtra(EXTRA_SHOW_CROP, true);
    }

    @Override
    public void openPhotoChooser() {
        // When opened from the web chooser, finishing returns the user to it instead of opening a
        // second chooser.
        if (getIntent().getBooleanExtra(EXTRA_FROM_WEB_CHOOSER, false)) {
            // the web chooser that opened the camera is right under it
            finish();
            return;
        }
        // Request code 7628 marks the chooser's answer for onActivityResult.
        startActivityForResult(WebPhotoChooserActivity.createIntent(this, template, true, showCrop, false, false), 7628);
    }

    @Override
    public void onImagesSelected(List<CropNRotateModel> photoPathList) {
        // Returns when isRecentAction reports an action moments ago. updateActionTime then records
        // this one, so a quick second call is dropped.
        if (UtilsCommon.isDestroyed(this) || isRecentAction()) return;
        updateActionTime();
        CropNRotateModel[] models = photoPathList.toArray(new CropNRotateModel[0]);
        if (showCrop) {
            // Request code 7684 marks the crop screen's answer for onActivityResult.
            startActivityForResult(CropNRotateActivity.createCropIntentWithUpload(this, mRequestId, template,
                    models.length, models, true), 7684);
        } else {
            WaitCacheNUploadDialogFragment.show(this, true, mRequestId, models, new WaitCacheNUploadDialogFragment.Callback() {
                @Override
                public boolean onCancel() {
                    return false;
                }

                @Override
                public void onComplete(ArrayList<CropNRotateModel> items) {
                    if (UtilsCommon.isDestroyed(WebPortraitCameraActivity.this)) return;
                    // The uploaded items are returned through
                    // CropNRotateFragment.finishWithResult, unless the screen was destroyed while
                    // waiting.
                    CropNRotateFragment.finishWithResult(WebPortraitCameraActivity.this, items.toArray(new CropNRotateModel[0]));
                }

                @Override
                public boolean onError(Throwable ex) {
                    return false;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||. A crop result counts only with RESULT_OK, while a chooser
        // result counts with any result code. Both also need data holding models. For example, a
        // chooser that returns RESULT_CANCELED with null data leaves the camera open.
        if ((requestCode == 7684 && resultCode == Activity.RESULT_OK || requestCode == 7628)
                && data != null && data.hasExtra(CropNRotateModel.TAG)) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
