/*
 * Lets the user pick photos for a template and returns them as a CropNRotateModel array with
 * RESULT_OK. A ConstructorPhotoChooserFragment hosts the picker and reports picks through
 * onPhotoChosen or onPhotoChosenWithTransition. processSelection then does one of three things: it
 * opens the crop-and-upload screen (request 7684), returns the models at once when all are already
 * uploaded, or waits in an upload dialog. With use_neuro_camera set, back opens the portrait
 * camera (request 7628), whose models also end here, and every successful path closes through
 * finishWithResult.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class WebPhotoChooserActivity extends ToolbarActivity implements PhotoChooserPagerFragment.PhotoChooserListener, PhotoChooserPagerFragment.OnCameraClickProcessor {

    public static final String TAG = UtilsCommon.getTag(WebPhotoChooserActivity.class);
    @State
    public double mSessionId = BaseEvent.DEFAULT_SESSION_ID;
    public Toolbar toolbar;
    public TemplateModel templateModel;
    public boolean fromNeuroCamera;
    public boolean showCrop;
    public boolean useNeuroCamera;

    @Override
    public int getBaseContentLayout() {
        return -1;
    }

    @Override
    public int getContentLayout() {
        return R.layout.web_photo_chooser_content_container;
    }

    @Override
    public androidx.appcompat.widget.Toolbar getCustomToolbar() {
        return this.toolbar;
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.stckr_ic_close);
    }

    public boolean handleBackPress() {
        // When opened from the neuro camera, back just closes. With the neuro camera enabled, back
        // opens the camera instead of closing. Otherwise it returns false.
        if (this.fromNeuroCamera) {
            finish();
            return true;
        } else if (this.useNeuroCamera) {
            startActivityForResult(WebPortraitCameraActivity.createIntent(this, templateModel, showCrop, true), 7628);

            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 7628 result is used whenever it carries models, whatever its result code, while a 7684
        // result also needs RESULT_OK.
        if (requestCode == 7628) {
            if (data != null && data.getExtras() != null && data.hasExtra(CropNRotateModel.TAG)) {
                finishWithResult((CropNRotateModel[]) Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class));
            }
        } else if (requestCode == 7684) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                finishWithResult((CropNRotateModel[]) Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            this.mSessionId = BaseEvent.newSessionId();
        }

        Intent intent = getIntent();

        this.templateModel = intent.getParcelableExtra(TemplateModel.EXTRA);
        this.fromNeuroCamera = intent.getBooleanExtra("from_neuro_camera", false);
        // show_crop defaults to true when the extra is absent, while the other flags default to
        // false.
        this.showCrop = intent.getBooleanExtra("show_crop", true);
        this.useNeuroCamera = intent.getBooleanExtra("use_neuro_camera", false);
        final boolean startCamera = intent.getBooleanExtra("start_camera", false);

        this.toolbar = findViewById(R.id.action_toolbar);
        // Touches reaching the toolbar itself are consumed, so they never pass through to views
        // beneath it.
        this.toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        onBackPressedListener = new OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean inputLock) {
                if (UtilsCommon.isDead(WebPhotoChooserActivity.this)) {
                    return false;
                }

                // The pager fragment gets the first chance to handle back, and handleBackPress
                // runs only if it declines or is absent.
                boolean handle = false;
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof ConstructorPhotoChooserFragment) {
                    PhotoChooserPagerFragment pagerFragment = ((ConstructorPhotoChooserFragment) fragment).getPhotoChooserPagerFragment();
                    handle = pagerFragment != null && pagerFragment.handleBackPressed();
                }

                return handle || handleBackPress();
            }
        };

        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.content_frame);

        ConstructorPhotoChooserFragment chooserFragment = null;
        // After recreation the fragment manager restores the chooser, so it is reused rather than
        // added again. Any other fragment in the frame is removed, and the tag check prevents a
        // second chooser.
        if (currentFragment instanceof ConstructorPhotoChooserFragment) {
            chooserFragment = (ConstructorPhotoChooserFragment) currentFragment;
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            if (currentFragment != null) {
                ft.remove(currentFragment);
                String tag = currentFragment.getTag();
            }

            if (fm.findFragmentByTag(ConstructorPhotoChooserFragment.TAG) == null) {
                chooserFragment = new ConstructorPhotoChooserFragment();
                Bundle args = new Bundle();
                args.putDouble("session_id", mSessionId);
                args.putParcelable(TemplateModel.EXTRA, templateModel);
                chooserFragment.setArguments(args);
                ft.add(R.id.content_frame, chooserFragment, ConstructorPhotoChooserFragment.TAG);
                // Committing this way still goes through if state was already saved, at the cost
                // of losing the transaction on restore.
                ft.commitAllowingStateLoss();
            }
        }

        // The posted task runs after the transaction above, which is also queued on the main
        // thread, so the pager may exist by then; if it does not, no camera opens.
        if (startCamera && chooserFragment != null) {
            final ConstructorPhotoChooserFragment finalChooserFragment = chooserFragment;
            // Open the camera on the next main-loop pass
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                              public void run() {
                                  PhotoChooserPagerFragment pagerFragment = finalChooserFragment.getPhotoChooserPagerFragment();
                                  if (null != pagerFragment) {
                                      pagerFragment.openCamera();
                                  }
                              }
                          }
                    );
        }
    }

    public static Intent createIntent(Context context, TemplateModel templateModel, boolean fromNeuroCamera,
                                      boolean showCrop, boolean useNeuroCamera, boolean startCamera) {
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? WebPhotoChooserActivityPortrait.class : WebPhotoChooserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(TemplateModel.EXTRA, templateModel);
        bundle.putBoolean("from_neuro_camera", fromNeuroCamera);
        bundle.putBoolean("show_crop", showCrop);
        bundle.putBoolean("use_neuro_camera", useNeuroCamera);
        bundle.putBoolean("start_camera", startCamera);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    @SafeVarargs
    public final void onPhotoChosenWithTransition(List<CropNRotateModel> modelsIn, Pair<View, String>... activityOptions) {
        try {
            CropNRotateModel[] models = modelsIn.toArray(new CropNRotateModel[modelsIn.size()]);
            processSelection(models, activityOptions);
        } catch (Throwable ex) {
            Log.e(TAG, "onImageSelected", ex);
        }
    }

    @Override
    public void onPhotoChosen(List<CropNRotateModel> modelsIn, String stickerUrl, ImageView imageView,
                              int position, String packId, String category, String hash) {
        if (UtilsCommon.isDead(this)) return;
        // Offline picks are rejected with a toast before any analytics or upload.
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }
        final CropNRotateModel model = modelsIn.get(0);
        AnalyticsEvent.photoSelected(this, this.templateModel.legacyId,
                stickerUrl, Utils.getAnalyticsSource(this, model.uriPair.source.uri),
                AnalyticsEvent.PhotoSelectedFor.Web, 0, position, packId, category, null);
        // Camera shots get no shared-element transition, while gallery picks animate from the
        // tapped image.
        Pair<View, String>[] activityOptions = "camera".equals(stickerUrl) ? null : new Pair[]{
                new Pair<>(imageView, getString(R.string.transition_image_name))
        };
        try {
            CropNRotateModel[] models = modelsIn.toArray(new CropNRotateModel[modelsIn.size()]);
            processSelection(models, activityOptions);
        } catch (Throwable ex) {
            Log.e(TAG, "onImageSelected", ex);
        }
    }

    public void processSelection(CropNRotateModel[] models, Pair<View, String>[] activityOptions) {
        // A second pick made right after a previous action is ignored.
        if (UtilsCommon.isDead(this) || isRecentAction()) {
            return;
        }

        if (this.showCrop) {
            Intent intent = CropNRotateActivity.createCropIntentWithUpload(this,
                    mSessionId, this.templateModel, models.length, models, true);
            ActivityOptionsCompat options = Utils.makeSceneTransitionOptions(this, activityOptions);
            attachThemeExtra(intent);
            ActivityCompat.startActivityForResult(this, intent, 7684, options.toBundle());
        } else {
            // Without crop, the models return as soon as every one has a remote URI. If even one
            // lacks it, the whole set goes to WaitCacheNUploadDialogFragment, whose callback
            // finishes with the uploaded items.
            boolean uploaded = true;
            for (CropNRotateModel model : models) {
                if (model.uriPair.remote == null) {
                    uploaded = false;
                    break;
                }
            }

            if (uploaded) {
                finishWithResult(models);
            } else {
                WaitCacheNUploadDialogFragment.show(
                        WebPhotoChooserActivity.this, true,
                        mSessionId,
                        models, waitDialogCallback);
            }
        }
    }

    public final void finishWithResult(CropNRotateModel[] models) {
        // WebBannerActivity reads this extra under CropNRotateModel.TAG for its request 7629, and
        // the slide animation is applied after finish.
        Intent result = new Intent();
        result.putExtra(CropNRotateModel.TAG, models);
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public final WaitCacheNUploadDialogFragment.Callback waitDialogCallback
            = new WaitCacheNUploadDialogFragment.Callback() {

        @Override
        public boolean onCancel() {
            return false;
        }

        @Override
        public void onComplete(ArrayList<CropNRotateModel> items) {
            // Uploaded items that arrive after the activity died are ignored.
            if (UtilsCommon.isDead(WebPhotoChooserActivity.this)) {
                return;
            }

            final CropNRotateModel[] result = items.toArray(new CropNRotateModel[items.size()]);
            finishWithResult(result);
        }

        @Override
        public boolean onError(Throwable ex) {
            return false;
        }
    };
}
