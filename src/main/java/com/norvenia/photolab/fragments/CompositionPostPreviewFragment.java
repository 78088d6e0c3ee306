/*
 * Shows a finished composition as a read-only collage and, when the URI's MIME type is a video
 * type, plays the video in a player view behind it. onCreateView copies the fragment arguments
 * into fields (tracking info, URI, volume, video flag) before onViewCreated uses them, so that
 * order is required. The inner image loader feeds the collage its images and uses the tracking
 * info as a Glide cache signature. If an image fails to load while a ShareActivity hosts the
 * fragment, the loader may post a processing error event and then closes the activity.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.video.VideoPlayerFactory;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.EventBus;

public class CompositionPostPreviewFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(CompositionPostPreviewFragment.class);

    public CollageView collageView;

    /**
     * Saved with the instance state, but onCreateView reassigns it from the arguments each time
     * the view is created.
     */
    @State
    public float mVolume;
    public Uri imageUri;
    public boolean isVideo;
    /**
     * Serves two purposes: a non-empty value blocks the video proxy, and any non-null value
     * becomes the Glide signature.
     */
    public String trackingInfo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ToolbarActivity) {
            Utils.onToolbarActivityCreated();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("signature", trackingInfo);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires arguments to be set; unlike onViewCreated, this method makes no null check
        // before reading them.
        Bundle args = getArguments();
        trackingInfo = args.getString("result_tracking_info");
        imageUri = args.getParcelable("EXTRA_IMAGE_URI");
        mVolume = args.getFloat("audio_volume");
        isVideo = ShareHelper.isVideo(ShareHelper.getMimeType(imageUri));

        return inflater.inflate(R.layout.fragment_composition_post_preview, container, false);
    }

    @TargetApi(23)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        collageView = view.findViewById(R.id.collageView);
        // Display-only setup: editing and zoom are off, while the corner flag and bounds clipping
        // are on.
        collageView.setActiveCornerEnable(true);
        collageView.setEditable(false);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(true);

        // Glide.with(this) ties image requests to this fragment's lifecycle, so loads stop when
        // the fragment is destroyed.
        collageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this), requireContext()));

        if (isVideo) {
            PlayerView videoView = view.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);

            String videoPath = null;
            // The proxy is used only when there is no tracking info and the URI is remote; a local
            // file, or any URI with tracking info, plays directly.
            if (TextUtils.isEmpty(trackingInfo) && !UriHelper.isLocal(imageUri)) {
                videoPath = VideoProxy.getProxyUrl(context, imageUri.toString());
            }
            // If no proxy path was produced, or it came back empty, this falls back to the
            // original imageUri.
            Uri videoUri = !TextUtils.isEmpty(videoPath) ? Utils.parseUri(videoPath) : imageUri;
            // The manager is given the fragment lifecycle and is not stored in a field.
            new VideoPlayerManager(getLifecycle(), context, videoView, videoUri, mVolume,
                    new VideoPlayerFactory.SimplePlayerEventsListener() {
                        @Override
                        public void onDrawBackgroundChanged(boolean isYUV) {
                            // The player can call back after the fragment is gone, so collageView
                            // is not touched then.
                            if (UtilsCommon.isDead(CompositionPostPreviewFragment.this)) {
                                return;
                            }
                            collageView.setDrawBackground(isYUV);
                        }
                    });
        }

        // Content is loaded only on first creation; when state is restored, this block is skipped.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                Bundle collageBundle = arguments.getBundle("EXTRA_COLLAGE");
                // A saved collage bundle takes priority; the bare image URI is used only when no
                // bundle was passed.
                if (collageBundle != null) {
                    collageView.loadFromBundle(collageBundle);
                } else {
                    Uri sourceUri = arguments.getParcelable("EXTRA_IMAGE_URI");
                    collageView.setImageUri(sourceUri);
                }
            }
        }
    }

    /**
     * Non-static so that it can reach the fragment's collageView, trackingInfo and host activity.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
        public final Context context;

        public ExtendedAsyncImageLoader(@NonNull RequestManager requestManager, Context context) {
            super(requestManager);
            this.context = context;
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public float getQualityMultiplier() {
            return 1f;
        }

        @Override
        public float getSizeMultiplier() {
            return 1f;
        }

        @Override
        public int getFadeDuration() {
            return 200;
        }

        @Override
        public void onLoaded(Uri uri, StickerDrawable sticker) {
            GlideUtils.onImageLoaded(collageView);
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable drawable, Exception exception) {
            // A load can finish after the fragment is dead, and then it must not touch the
            // activity.
            if (UtilsCommon.isDead(CompositionPostPreviewFragment.this)) {
                return;
            }

            // A failed watermark sticker is ignored and the screen stays open.
            if (drawable instanceof WatermarkStickerDrawable) {
                return;
            }
            Activity activity = getActivity();
            if (activity instanceof ShareActivity) {
                Double inputSessionId = ((ShareActivity) activity).mInputSessionId;
                // The event is posted only for a real session id, but the activity finishes either
                // way. The error is CouldNotOpenImageException when external storage exists, and
                // ExternalStorageAbsent otherwise.
                if (inputSessionId != null && inputSessionId.doubleValue() != BaseEvent.DEFAULT_SESSION_ID) {
                    EventBus.getDefault().post(new ProcessingErrorEvent(inputSessionId.doubleValue(),
                            UtilsCommon.hasExternalStorage()
                                    ? new CouldNotOpenImageException()
                                    : new ExternalStorageAbsent()));
                }
                activity.finish();
            }
        }

        @Override
        public Key getSignature(Uri uri) {
            // With a null signature, no extra key is added. An ObjectKey on the tracking string
            // gives the same URI a separate cache entry for each tracking value.
            return trackingInfo == null ? null : new ObjectKey(trackingInfo);
        }
    }
}
