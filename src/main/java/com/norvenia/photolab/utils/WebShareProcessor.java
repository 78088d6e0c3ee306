/*
 * Shares a processed result with a chosen app, either as link text or as a downloaded file.
 * shareWith picks a route: a Facebook link share, a plain-text or Snapchat intent, or a file
 * share. For a file share with no local copy yet, it starts WebShareService behind a cancelable
 * progress dialog. A sticky WebShareEvent then stores the file and calls shareWith again. Event
 * handlers only run between onResume, which registers with EventBus, and onPause, which
 * unregisters; saveState and restoreState carry all constructor state across activity recreation
 * in a Bundle nested under TAG.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.WebShareErrorEvent;
import com.norvenia.photolab.events.WebShareEvent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareToInstagramDialogFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.WebShareService;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebShareProcessor {

    /**
     * Also the key of the nested Bundle written by saveState and read back by restoreState.
     */
    public static final String TAG = UtilsCommon.getTag(WebShareProcessor.class);

    public final BaseActivity activity;
    /**
     * Compared with DownloadDoneEvent.sessionId; the value -1 stops a finished download from
     * resuming the share and stops permission results from triggering a gallery save.
     */
    public double sessionId;
    public final Uri shareUri;
    public final Uri remoteResultUri;
    public final String hashtag;
    public final boolean showIgTagDialog;
    public final String[] igShareTo;
    public final String scStickerUrl;
    public final String scAttachmentUrl;
    public final String scCaptionText;
    public final Double scCaptionPosX;
    public final Double scCaptionPosY;
    public final Double scCaptionRotation;
    public final Double scCaptionWidth;
    public final Double scCaptionHeight;
    public final OnShareCallback callback;
    /**
     * Latest item passed to shareWith; the background check compares against it to drop stale
     * results, and handle(WebShareEvent) reuses it to resume sharing.
     */
    public AppShareItem shareItem;
    /**
     * Non-null means the remote result is already on disk, so shareWith shares it without starting
     * WebShareService.
     */
    public File downloadedFile;
    /**
     * Kept across pause and resume so the saved-to-gallery toast can reappear; toastShownAt is the
     * time it was last shown, or 0 after onResume.
     */
    public ToastCompat toast;
    public long toastShownAt;

    /**
     * Cancelling the progress dialog cancels the WebShareService job for remoteResultUri; onResume
     * attaches this listener again to a dialog found by tag.
     */
    public final ProgressDialogFragment.OnCancelListener cancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public void onCancel() {
            WebShareService.cancel(activity, remoteResultUri);
        }
    };

    /**
     * @param downloadedFilePath  remote file downloaded on share type selection
     */
    public WebShareProcessor(@NonNull BaseActivity activity, double sessionId,
                             @Nullable Uri shareUri, @Nullable Uri remoteResultUri, @Nullable String hashtag, boolean showIgTagDialog,
                             @Nullable String[] igShareTo, @Nullable String scStickerUrl, @Nullable String scAttachmentUrl,
                             @Nullable String scCaptionText, @Nullable Double scCaptionPosx, @Nullable Double scCaptionPosy,
                             @Nullable Double scCaptionRotation, @Nullable Double scCaptionWidth, @Nullable Double scCaptionHeight,
                             @Nullable OnShareCallback callback, @Nullable AppShareItem shareItem, @Nullable String downloadedFilePath) {
        // Precondition: at least one of shareUri and remoteResultUri must be set, unless the
        // item's provider is "snapchat", which can share its sticker and caption extras with
        // neither; otherwise IllegalStateException.
        if (UtilsCommon.isEmpty(shareUri) && UtilsCommon.isEmpty(remoteResultUri)) {
            if (shareItem == null || !TextUtils.equals(shareItem.provider, "snapchat"))
                throw new IllegalStateException("shouldshareUri or remoteResultUri must have a value");
        }

        this.activity = activity;
        this.sessionId = sessionId;
        this.shareUri = shareUri;
        this.remoteResultUri = remoteResultUri;
        this.hashtag = hashtag;
        this.showIgTagDialog = showIgTagDialog;
        this.igShareTo = igShareTo;
        this.scStickerUrl = scStickerUrl;
        this.scAttachmentUrl = scAttachmentUrl;
        this.scCaptionText = scCaptionText;
        this.scCaptionPosX = scCaptionPosx;
        this.scCaptionPosY = scCaptionPosy;
        this.scCaptionRotation = scCaptionRotation;
        this.scCaptionWidth = scCaptionWidth;
        this.scCaptionHeight = scCaptionHeight;
        this.callback = callback;
        this.shareItem = shareItem;
        // A null path keeps downloadedFile null, so a state saved before the download finished
        // still takes the download route.
        this.downloadedFile = downloadedFilePath == null ? null : new File(downloadedFilePath);
    }

    public void shareWith(@NonNull final AppShareItem item) {
        // No-op when the activity is going away or ShareHelper.canShare rejects the item's
        // resolveInfo.
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;

        if (!ShareHelper.canShare(item.resolveInfo)) {
            return;
        }

        // Set before any branch so the background check and the WebShareEvent handler both see
        // which item is current.
        shareItem = item;

        // A Facebook share of URL kind uses FbShareHelper's intent, started for result with
        // request code 64207, and reports completion right away without waiting for the result.
        if (item.kind == ProcessingResultEvent.Kind.URL
                && "com.facebook.katana".equals(item.getPackageName()) && !UtilsCommon.isEmpty(shareUri)) {
            Intent shareIntent = FbShareHelper.createShareIntent(activity, shareUri, hashtag);
            activity.startActivityForResult(shareIntent, 64207, null);
            AnalyticsEvent.appShared(activity, item);

            if (callback != null) {
                callback.onShareComplete();
            }
            return;
        }

        // The link route applies when shareUri is set, the item is URL kind and either
        // remoteResultUri is empty or the app is not Instagram, not Snapchat and not a direct-file
        // target. It also applies to Snapchat with neither URI, since && binds tighter than || in
        // the condition.
        boolean shareUrl = !UtilsCommon.isEmpty(shareUri);
        boolean shouldShareSnapchat = ShareHelper.isSnapchat(item.getPackageName());

        if ((shareUrl && item.kind == ProcessingResultEvent.Kind.URL
                && (UtilsCommon.isEmpty(remoteResultUri)
                || (!ShareHelper.isInstagram(item.getPackageName()))
                && !shouldShareSnapchat
                && !ShareHelper.canShareFileDirectly(item.getPackageName())))
                || (shouldShareSnapchat && UtilsCommon.isEmpty(shareUri) && UtilsCommon.isEmpty(remoteResultUri))) {

            Intent intent;
            if (shouldShareSnapchat) {
                intent = new Intent(Intent.ACTION_SEND);
                ShareHelper.putSnapchatExtras(activity, intent, scStickerUrl, scAttachmentUrl, scCaptionText, scCaptionPosX, scCaptionPosY, scCaptionRotation, scCaptionWidth, scCaptionHeight);
                intent.setDataAndType(Uri.parse(String.format("snapchat://%s?link=%s", "camera", "e13646dd-4bf6-4df3-b458-0270bb0b0674")), "*/*");
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                // With no class name only the package is set, letting the system pick the
                // activity; otherwise the exact component is targeted. The text is the link
                // followed by a space and the hashtag, so link L with hashtag #h gives "L #h".
                if (TextUtils.isEmpty(item.getClassName())) {
                    intent.setPackage(item.getPackageName());
                } else {
                    intent.setClassName(item.getPackageName(), item.getClassName());
                }
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareUri.toString() + (TextUtils.isEmpty(hashtag) ? "" : (" " + hashtag)));
            }
            // A failed launch is printed and recorded, but analytics and onShareComplete still run
            // below.
            try {
                activity.startActivity(intent);
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.recordException(ex, activity);
            }
            AnalyticsEvent.appShared(activity, item);
            if (callback != null) {
                callback.onShareComplete();
            }
            return;
        }

        // Without a local file, the download starts here and the method ends;
        // handle(WebShareEvent) calls shareWith again once downloadedFile is set. With neither a
        // file nor remoteResultUri, nothing happens.
        final boolean isFileSharedBeforePrepare = downloadedFile != null;
        if (!isFileSharedBeforePrepare && !UtilsCommon.isEmpty(remoteResultUri)) {
            WebShareService.start(activity, remoteResultUri);

            final ProgressDialogFragment fragment = ProgressDialogFragment.show(activity, activity.getSupportFragmentManager(), R.string.share_wait);
            if (fragment != null) {
                fragment.onCancelListener = cancelListener;
            }
        }

        // The file existence check runs on Utils.EXECUTOR; onPostExecute runs on the main thread,
        // where launching activities is allowed.
        if (isFileSharedBeforePrepare) {
            //noinspection unchecked,deprecation
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return downloadedFile != null && downloadedFile.exists();
                }

                @Override
                protected void onPostExecute(Boolean ready) {
                    if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
                    // Drops the result if the user picked another item during the check, or if the
                    // file is missing.
                    if (item != shareItem) return;//another item was chosen meanwhile
                    if (ready == null || !ready) return;

                    // Instagram gets an explicit component and a content URI from
                    // Utils.getShareUri, with read permission granted on the intent. When the tag
                    // dialog is shown it receives shareIntent to launch, and this path returns
                    // without calling onShareComplete.
                    if (ShareHelper.isInstagram(item.getPackageName())) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setClassName(item.getPackageName(), item.getClassName());
                        boolean isVideo = item.kind == ProcessingResultEvent.Kind.VIDEO;
                        shareIntent.setType(isVideo ? "video/*" : "image/*");

                        Context context = activity.getApplicationContext();
                        Uri uri = Utils.getShareUri(context, downloadedFile);
                        Utils.grantUriPermission(context, shareIntent, uri);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        if (showIgTagDialog) {
                            ShareToInstagramDialogFragment tagsDialog = ShareToInstagramDialogFragment.show(activity, shareIntent, "web_tab", hashtag, false, null, null);
                            if (tagsDialog != null) {
                                tagsDialog.callback = new ShareToInstagramDialogFragment.Callback() {
                                    @Override
                                    public void onShared() {
                                    }
                                };
                                return;
                            }
                        }

                        activity.startActivity(shareIntent);
                        if (callback != null) {
                            callback.onShareComplete();
                        }
                        return;
                    }

                    // ShareHelper.shareFileDirectly is tried first for supported packages; if it
                    // returns false, control falls through to the generic file intent.
                    if (ShareHelper.canShareFileDirectly(item.getPackageName())) {
                        final boolean success = ShareHelper.shareFileDirectly(activity, downloadedFile.getPath(), hashtag);
                        if (success) {
                            finishShare(WebShareProcessor.this, item);
                            return;
                        }
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if (TextUtils.isEmpty(item.getClassName())) {
                        shareIntent.setPackage(item.getPackageName());
                    } else {
                        shareIntent.setClassName(item.getPackageName(), item.getClassName());
                    }

                    boolean isVideo = item.kind == ProcessingResultEvent.Kind.VIDEO;
                    shareIntent.setType(isVideo ? "video/*" : "image/*");
                    Uri uri = Utils.getShareUri(activity.getApplicationContext(), downloadedFile);
                    Utils.grantUriPermission(activity, shareIntent, uri);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    // Snapchat file shares carry the same sticker and caption extras as the link
                    // route.
                    if (ShareHelper.isSnapchat(item.getPackageName())) {
                        ShareHelper.putSnapchatExtras(activity, shareIntent, scStickerUrl, scAttachmentUrl, scCaptionText, scCaptionPosX, scCaptionPosY, scCaptionRotation, scCaptionWidth, scCaptionHeight);
                    }

                    try {
                        activity.startActivity(shareIntent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.recordException(ex, activity);
                    }

                    // Runs even when the launch threw, matching the link route's reporting.
                    finishShare(WebShareProcessor.this, item);

                }
            }.executeOnExecutor(Utils.EXECUTOR);
        }
    }

    /**
     * Common ending of a share: logs the appShared event and notifies the callback. It is static
     * and takes the instance explicitly so the anonymous AsyncTask can call it.
     */
    public static void finishShare(WebShareProcessor that, AppShareItem item) {
        {
            AnalyticsEvent.appShared(that.activity, item);
            if (that.callback != null) {
                that.callback.onShareComplete();
            }
        }
    }

    /**
     * Hides the toast while paused. It is kept for onResume only if shown within the last 3000 ms;
     * for example, shown at 10000 and paused at 12000 gives 2000, so it stays. After a resume
     * toastShownAt is 0, so the next pause always drops it.
     */
    public void onPause() {
        if (toast != null) {
            toast.cancel();
            if (System.currentTimeMillis() - toastShownAt > 3000)
            {
                toast = null;
            }
        }
        // Must pair with the register in onResume, since EventBus refuses a second register of the
        // same subscriber.
        EventBus.getDefault().unregister(this);
    }

    public void onResume() {
        if (toast != null) {
            toast.show();
            toastShownAt = 0;
        }
        {
            // Attaches cancelListener again to any ProgressDialogFragment found under its tag,
            // such as one restored along with the activity.
            final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            if (fragment instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) fragment).onCancelListener = cancelListener;
            }
        }
        // Because every handler is sticky, registering immediately delivers the latest sticky
        // events posted while paused, on the main thread.
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebShareEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        // Only events for this processor's remoteResultUri count; removing the sticky event stops
        // it being delivered again on the next register.
        if (!UtilsCommon.isEqual(event.uri, remoteResultUri)) return;

        EventBus.getDefault().removeStickyEvent(WebShareEvent.class);
        downloadedFile = event.file;

        // The share resumes only when dismiss returns true and sessionId is not -1. The stored
        // file is kept either way, so a later shareWith uses it directly.
        if (ProgressDialogFragment.dismiss(activity.getSupportFragmentManager()) && sessionId != -1) {
            if (shareItem != null) {
                shareWith(shareItem);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebShareErrorEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        // Errors for other URIs are ignored; the error is shown only when dismiss reports that a
        // progress dialog was closed.
        if (!UtilsCommon.isEqual(event.uri, remoteResultUri)) return;

        EventBus.getDefault().removeStickyEvent(WebShareErrorEvent.class);
        if (ProgressDialogFragment.dismiss(activity.getSupportFragmentManager())) {
            ErrorHandler.showError(activity.getApplicationContext(), event.error);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(DownloadDoneEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        // Matched by sessionId rather than URI; removeStickyEvent(event) removes this exact event
        // instance.
        if (event.sessionId != sessionId) return;

        EventBus.getDefault().removeStickyEvent(event);
        // Feeds the 3000 ms keep-or-drop check in onPause.
        toastShownAt = System.currentTimeMillis();

        if (toast == null) {
            // Created once and reused on later downloads; its kind comes from shareItem, or else
            // from remoteResultUri's file extension.
            toast = DownloadToGallery.createSavedToast(activity, shareItem != null ? shareItem.kind
                    : ProcessingResultEvent.Kind.getKindByFileExtension(remoteResultUri));
        }
        toast.show();
    }

    /**
     * Needs remoteResultUri and the write permission; when checkAndRequest returns false nothing
     * more happens here, and onPermissionResult with request code 31 calls back in.
     */
    public void saveToGallery() {
        if (!UtilsCommon.isEmpty(remoteResultUri)
                && PermissionHelper.checkAndRequest(activity, 31,
                true, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            AnalyticsEvent.saveToGalleryClicked(activity);
            DownloadToGallery.start(activity, sessionId, remoteResultUri, null, true, false, null);

            if (callback != null) {
                callback.onShareComplete();
            }
        }
    }

    public boolean onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return false;
        // Returns true only when it handled the result: request 31, write permission first and
        // granted, and sessionId not -1.
        if (requestCode == 31 &&
                permissions.length > 0 && "android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[0]) &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                sessionId != -1) {
            saveToGallery();
            return true;
        }
        return false;
    }

    /**
     * Nullable doubles go through Utils.putNullableDouble so null survives the round trip, and
     * downloadedFile is stored as an absolute path. The toast, callback and activity are not
     * saved; restoreState takes the last two as arguments.
     */
    public void saveState(@NonNull Bundle bundle) {
        Bundle b = new Bundle();
        b.putString("share_uri", shareUri == null ? null : shareUri.toString());
        b.putString("remote_result_uri", remoteResultUri == null ? null : remoteResultUri.toString());
        b.putString("hashtag", hashtag);
        b.putBoolean("show_ig_tag_dialog", showIgTagDialog);
        b.putStringArray("ig_share_to", igShareTo);
        b.putDouble("session_id", sessionId);
        b.putParcelable(AppShareItem.EXTRA, shareItem);
        b.putString("sc_sticker_url", scStickerUrl);
        b.putString("sc_attachment_url", scAttachmentUrl);
        b.putString("sc_caption_text", scCaptionText);
        Utils.putNullableDouble(b, "sc_caption_posx", scCaptionPosX);
        Utils.putNullableDouble(b, "sc_caption_posy", scCaptionPosY);
        Utils.putNullableDouble(b, "sc_caption_rotation", scCaptionRotation);
        Utils.putNullableDouble(b, "sc_caption_width", scCaptionWidth);
        Utils.putNullableDouble(b, "sc_caption_height", scCaptionHeight);

        b.putString("downloaded_remote_result_file", downloadedFile != null ? downloadedFile.getAbsolutePath() : null);
        bundle.putBundle(TAG, b);
    }

    /**
     * Returns null when saveState never wrote a nested bundle under TAG. Because it reuses the
     * constructor, saved state with neither URI and no Snapchat item throws IllegalStateException.
     */
    @Nullable
    public static WebShareProcessor restoreState(@NonNull ToolbarActivity activity,
                                                 @Nullable OnShareCallback callback,
                                                 @NonNull Bundle bundle) {
        final Bundle b = bundle.getBundle(TAG);
        if (b == null) {
            return null;
        } else {
            return new WebShareProcessor(activity
                    , b.getDouble("session_id")
                    , Utils.parseUri(b.getString("share_uri"))
                    , Utils.parseUri(b.getString("remote_result_uri"))
                    , b.getString("hashtag")
                    , b.getBoolean("show_ig_tag_dialog")
                    , b.getStringArray("ig_share_to")
                    , b.getString("sc_sticker_url")
                    , b.getString("sc_attachment_url")
                    , b.getString("sc_caption_text")
                    , Utils.getNullableDouble(b, "sc_caption_posx")
                    , Utils.getNullableDouble(b, "sc_caption_posy")
                    , Utils.getNullableDouble(b, "sc_caption_rotation")
                    , Utils.getNullableDouble(b, "sc_caption_width")
                    , Utils.getNullableDouble(b, "sc_caption_height")
                    , callback
                    , (AppShareItem) b.getParcelable(AppShareItem.EXTRA)
                    , b.getString("downloaded_remote_result_file")
            );
        }
    }

    /**
     * Lists URL first when shareUrl is non-empty, then the kind derived from remoteResultUri's
     * extension; with both set the list has two entries, with neither it is empty.
     */
    @NonNull
    public static ArrayList<ProcessingResultEvent.Kind> getShareKinds(@Nullable String shareUrl, @Nullable Uri remoteResultUri) {
        ArrayList<ProcessingResultEvent.Kind> shareKinds = new ArrayList<>();
        if (!UtilsCommon.isEmpty(shareUrl)) {
            shareKinds.add(ProcessingResultEvent.Kind.URL);
        }
        if (!UtilsCommon.isEmpty(remoteResultUri)) {
            shareKinds.add(ProcessingResultEvent.Kind.getKindByFileExtension(remoteResultUri));
        }

        return shareKinds;
    }

    /**
     * Called after a share intent is launched or a gallery save starts, so the caller can close
     * its share UI.
     */
    public interface OnShareCallback {
        void onShareComplete();
    }
}
