/*
 * A camera and photo picker screen bound to one template. onCreate reads the template and an
 * isChange flag from the intent. Picking images starts OpeProcessor processing for that template
 * and opens ResultActivity for a result. The gallery option opens NewPhotoChooserActivity with
 * extra flags, and the analytics hooks record taps, the photo source and the start of the face
 * check. onCreate must have run before either path so that template is set.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.norvenia.camera.activities.CameraPhotoChooserActivity;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PortraitCameraActivity extends CameraPhotoChooserActivity {
    public static final String TAG = UtilsCommon.getTag(PortraitCameraActivity.class);
    public TemplateModel template;
    public boolean isChange;

    /**
     * Only the template is packed; isChange is read in onCreate but is not set here, so it
     * defaults to false for intents built this way.
     */
    public static Intent createIntent(Context context, TemplateModel template) {
        Intent intent = new Intent(context, PortraitCameraActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, template);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void onSelectPhotoTapped(boolean isClick) {
        AnalyticsEvent.buttonTapped(this, "select_photo");
    }

    @Override
    public Uri getCameraOverlayUri() {
        return Settings.getNeuroPortraitCameraOverlay(this);
    }

    @Override
    public void openPhotoChooser() {
        Intent intent = createPhotoChooserIntent(template);
        // The chooser gets two boolean extras, and FLAG_ACTIVITY_CLEAR_TOP closes any activities
        // above an existing chooser instance in the task instead of stacking a new one.
        intent.putExtra("not_increment_photochooser_id", true);
        intent.putExtra("from_camera", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 17877);
        overridePendingTransition(R.anim.push_up_in, R.anim.none);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The id is incremented only when the returning request code is 17876, the code used to
        // start ResultActivity below.
        if (17876 == requestCode) {
            AnalyticsDeviceBasicInfo.incrementPhotoChooserId(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        template = intent.getParcelableExtra(TemplateModel.EXTRA);
        isChange = intent.getBooleanExtra("isChange", false);
    }

    @Override
    public void onImagesSelected(List<CropNRotateModel> photoPathList) {
        if (UtilsCommon.isDestroyed(this)) return;
        // Returns early when isRecentAction reports a recent action; updateActionTime at the end
        // refreshes that mark after a successful start.
        if (isRecentAction()) return;
        try {
            CropNRotateModel[] cropNRotateModels = photoPathList.toArray(new CropNRotateModel[photoPathList.size()]);
            // The current id is used for this run and a fresh session id is stored for the next
            // one, so processing and ResultActivity share the same requestId.
            double requestId = mRequestId;
            mRequestId = BaseEvent.newSessionId();
            OpeProcessor.startProcessing(this, requestId, template, cropNRotateModels);
            AdPreloadManagerStub preloadManager = AdHelper.preloadManager;
            Intent intent = ResultActivity.createIntent(this, requestId, template, cropNRotateModels, AdType.NONE, false);
            prepareActivityIntent(intent);
            AdType interstitial = AdType.INTERSTITIAL;
            startActivityForResult(intent, 17876);
            updateActionTime();
        } catch (Throwable ex) {
            Log.e(TAG, "onImageSelected", ex);
        }
    }

    @Override
    public int getStatusBarColor(Context context) {
        return ResourcesCompat.getColor(context.getResources(), R.color.camera_status_color, null);
    }

    @Override
    public void trackPhotoSourced(Uri uri, String source) {
        boolean camera = "camera".equals(source);
        // Locale.US fixes the digit and format conventions, so the timestamp does not change with
        // the device locale.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The facing flag is sent only for camera shots; for other sources null is passed.
        Boolean isFrontCamera = camera ? Boolean.valueOf(mIsLastFacingFront) : null;
        AnalyticsEvent.photoSelected(getApplicationContext(), !camera, now, isFrontCamera, isChange, Utils.getAnalyticsSource(getApplicationContext(), uri));
    }

    @Override
    public void trackFaceCheckStart(Context context, Uri uri) {
        AnalyticsEvent.processingStage(context, "no_face", null, null, AnalyticsEvent.ProcessingStage.Check, null, null, "start");
    }

    public Intent createPhotoChooserIntent(TemplateModel template) {
        return NewPhotoChooserActivity.createIntent(this, template, false);
    }
}
