/*
 * Turns a parsed deep link or notification tap into a stack of activities and reports whether the
 * redirect worked. Callers build the service intent with buildIntent or buildIntentNoParent, which
 * pack the link type, target id and push and analytics fields into extras. onHandleIntent reads
 * those extras back, checks them, and switches on the LinkType. Depending on the type it looks up
 * local database rows, fetches records over the network, or caches an image. It then builds a
 * TaskStackBuilder and hands it to startTaskStack, which either starts the activities at once or
 * posts them on the EventBus for a subscriber to start. Every failure that does not return early
 * ends at a fallback stack holding only the main screen.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import com.norvenia.kbd.activities.KbdResultActivity;
import com.norvenia.photolab.activities.CategoryActivity;
import com.norvenia.photolab.activities.CompositionCommentsActivity;
import com.norvenia.photolab.activities.CompositionRepostsActivity;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.StartFromDeeplinkEvent;
import com.norvenia.photolab.events.WebDeeplinkErrorEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.HackathonTabFragment;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.fragments.WebTabFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Each intent is handled from top to bottom in onHandleIntent, using the blocking Retrofit
 * execute() calls. Each successful branch returns before the shared fallback at the end of that
 * method.
 */
public class DeepLinksService extends BaseIntentService {
    public static final String TAG = UtilsCommon.getTag(DeepLinksService.class);

    public DeepLinksService() {
        super(TAG);
    }

    /**
     * Deep link kinds sent to the service as a Parcelable extra. A parcel holds only the ordinal,
     * so the order of the constants is what writer and reader agree on, and reordering them
     * changes which kind a stored number means.
     */
    public enum LinkType implements Parcelable {
        Category,
        Template,
        Tab,
        Combo,
        User,
        Related,
        Comment,
        Tag,
        WebComboBuilder,
        NeuroPortraits;

        /**
         * Extra key shared by buildIntent, which writes the type, and onHandleIntent, which reads
         * it.
         */
        public static final String EXTRA = "link_type";
        public static final ClassLoaderCreator<LinkType> CREATOR = new ClassLoaderCreator<LinkType>() {

            @Override
            public LinkType createFromParcel(Parcel source, ClassLoader loader) {
                // Maps the ordinal written by writeToParcel back to its constant and ignores the
                // class loader. A number outside the range of values() throws
                // ArrayIndexOutOfBoundsException rather than returning null.
                return values()[source.readInt()];
            }

            @Override
            public LinkType[] newArray(int size) {
                return new LinkType[size];
            }

            @Override
            public LinkType createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Only the ordinal is written, so with the current order Combo goes out as 3 and Tag
            // as 7.
            out.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Same as buildIntent, but passes -1 as the parent id and null as the hashtag, so it suits
     * every kind except Comment, which needs a parent, and Tag, which needs a hashtag.
     */
    public static Intent buildIntentNoParent(@NonNull Context context,
                                     @NonNull Uri inputData,
                                     @NonNull LinkType linkType,
                                     int id,
                                     @Nullable String pushV1,
                                     @Nullable String pushV2,
                                     @Nullable Boolean pushInForeground,
                                     @Nullable String pushAction,
                                     boolean async,
                                     double sessionId,
                                     @NonNull AnalyticsEvent.DeeplinkType analyticsType,
                                     String installTime) {
        return buildIntent(context,
                inputData,
                linkType,
                id,
                -1,
                pushV1,
                pushV2,
                pushInForeground,
                pushAction,
                async,
                sessionId, null,
                analyticsType,
                installTime
        );
    }

    /**
     * Packs every argument into extras under the keys that onHandleIntent reads. The deeplink_data
     * extra needed by WebComboBuilder links is not set here, so a caller must add it to the
     * returned intent.
     */
    public static Intent buildIntent(@NonNull Context context,
                                     @NonNull Uri inputData,
                                     @NonNull LinkType linkType,
                                     int id,
                                     int parentId,
                                     @Nullable String pushV1,
                                     @Nullable String pushV2,
                                     @Nullable Boolean pushInForeground,
                                     @Nullable String pushAction,
                                     boolean async,
                                     double sessionId,
                                     String hashtag,
                                     @NonNull AnalyticsEvent.DeeplinkType analyticsType,
                                     String installTime) {
        Intent intent = new Intent(context, DeepLinksService.class);
        // An enum that implements Parcelable is also Serializable, so without the cast the
        // putExtra call would be ambiguous. The cast picks the Parcelable overload, which matches
        // getParcelable on the reading side.
        intent.putExtra(LinkType.EXTRA, (Parcelable) linkType);
        // Stored as an int, so a missing extra reads back as 0, and onHandleIntent rejects 0 for
        // every kind that needs an id.
        intent.putExtra(Intent.EXTRA_UID, id);
        intent.putExtra("input_data", inputData);
        intent.putExtra("push_v1", pushV1);
        intent.putExtra("push_v2", pushV2);
        // A Boolean object binds to the Serializable overload of putExtra, so a null value
        // survives as null and is read back with getSerializableExtra.
        intent.putExtra("push_in_foreground", pushInForeground);
        intent.putExtra("push_action", pushAction);

        intent.putExtra("parent_id", parentId);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("async", async);
        intent.putExtra("hashtag", hashtag);
        // Cast for the same reason as the link type, so getParcelableExtra can read it back in
        // onHandleIntent.
        intent.putExtra("analytics_type", (Parcelable) analyticsType);
        intent.putExtra("install_time", installTime);
        return intent;
    }

    /**
     * Reports a successful deep link open, tagged with the install time and an optional group
     * name. For notification taps nothing is reported on success.
     */
    public void logDeeplink(@NonNull Context context, @NonNull Uri inputData, @NonNull AnalyticsEvent.DeeplinkType analyticsType, String installTime, String groupName) {
        if (analyticsType != AnalyticsEvent.DeeplinkType.NOTIFICATION) {
            AnalyticsEvent.deeplinkOpened(context, inputData, true, analyticsType, installTime, groupName);
        }
    }

    /**
     * Reports a failed redirect. Deep links go to deeplinkOpened with success set to false, while
     * notifications go to notificationOpened, which is the only branch that receives errorCode and
     * errorData.
     */
    public void logDeeplinkOrNotification(@NonNull Context context,
                                             @Nullable Boolean pushInForeground,
                                             @Nullable String pushV1,
                                             @Nullable String pushV2,
                                             @Nullable String pushAction,
                                             @NonNull String errorCode,
                                             @NonNull String errorData,
                                             @NonNull Uri inputData,
                                             @NonNull AnalyticsEvent.DeeplinkType type
    ) {
        if (type != AnalyticsEvent.DeeplinkType.NOTIFICATION) {
            AnalyticsEvent.deeplinkOpened(context, inputData, false, type, null, null);
        } else {
            // The push fields are passed through unchanged, so any of them may be null when the
            // service intent was built without push data.
            AnalyticsEvent.notificationOpened(this, pushInForeground, pushV1, pushV2, pushAction, errorCode, errorData);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent or missing extras skips all routing and ends at the error log after this
        // block, and no activity is started.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                TaskStackBuilder taskStackBuilder;

                LinkType linkType = extras.getParcelable(LinkType.EXTRA);
                int id = extras.getInt(Intent.EXTRA_UID);
                boolean async = intent.getBooleanExtra("async", false);
                double sessionId = intent.getDoubleExtra("session_id", 0);
                // A missing analytics type becomes UNKNOWN, so the logging helpers, which compare
                // against NOTIFICATION, never see null.
                AnalyticsEvent.DeeplinkType analyticsType = intent.getParcelableExtra("analytics_type");
                if(analyticsType == null) analyticsType = AnalyticsEvent.DeeplinkType.UNKNOWN;
                Uri inputUri = intent.getParcelableExtra("input_data");
                String installTime = intent.getStringExtra("install_time");

                try {
                    String push1 = intent.getStringExtra("push_v1");
                    String push2 = intent.getStringExtra("push_v2");
                    Boolean pushInForeground = (Boolean) intent.getSerializableExtra("push_in_foreground");
                    String pushAction = intent.getStringExtra("push_action");
                    // Tag, WebComboBuilder and NeuroPortraits are accepted with any id, and every
                    // other kind needs a positive id. For example, Combo with id 0 is rejected
                    // here and falls through to the main-screen fallback, while Tag with id 0 goes
                    // on to the switch.
                    if (linkType == null || (linkType != LinkType.Tag && (linkType != LinkType.WebComboBuilder && (linkType != LinkType.NeuroPortraits && id <= 0)))) {
                        Log.e(TAG, "Invalid args: id = " + String.valueOf(id) + ", LinkType = " + (linkType == null ? "null" : String.valueOf(linkType.ordinal())));
                        // Rejected arguments are always reported with the error code no_template
                        // and the data template, whatever the link type was.
                        logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, "no_template", "template", inputUri, analyticsType);
                    } else {
                        // Each case either returns after starting its stack or breaks, and a break
                        // lands on the main-screen fallback after the outer try. Every current
                        // constant has its own case.
                        switch (linkType) {
                            case Category:
                            case Tab:
                                boolean found = false;
                                // The group label is used as the errorData when failures are
                                // reported, so tab and category failures can be told apart.
                                String logGroup = linkType == LinkType.Tab ? "tab" : "category";
                                String errorCode = "no_template";

                                try {
                                    // For tabs, the link's query string is stored under the tab id
                                    // before the lookup, so it is saved even when the tab turns
                                    // out not to exist.
                                    if (linkType == LinkType.Tab && !UtilsCommon.isEmpty(inputUri)) {
                                        WebTabFragment.saveQuery(this, id, inputUri.getQuery());
                                    }

                                    CategoryModel categoryModel = null;
                                    DbHelper dbHelper = new DbHelper(this);
                                    // Returns the tab or category row for this id, or null when
                                    // none exists. Only a Category lookup is cast to CategoryModel
                                    // further down.
                                    Object tabOrCategory = dbHelper.getTabOrCategory(id, linkType);

                                    found = tabOrCategory != null;

                                    if (found) {
                                        // This one fixed tab id also has the whole link saved for
                                        // HackathonTabFragment before the stack is started.
                                        if (id == 7000) {
                                            HackathonTabFragment.saveDeeplink(this, inputUri);
                                        }

                                        taskStackBuilder = TaskStackBuilder.create(this);
                                        // Categories get the main screen with the category screen
                                        // on top of it. Tabs get a single main-screen intent that
                                        // opens the tab with this id.
                                        if (linkType == LinkType.Category) {
                                            if (tabOrCategory instanceof CategoryModel) {
                                                categoryModel = (CategoryModel) tabOrCategory;
                                            }
                                            taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                            taskStackBuilder.addNextIntent(CategoryActivity.getStartIntent(this, categoryModel));
                                        } else {
                                            taskStackBuilder.addNextIntent(MainActivity.createTabIntent(this, id));
                                        }
                                        startTaskStack(taskStackBuilder, async, sessionId);

                                        // The activities are already started at this point, and
                                        // being online only decides whether the open is reported
                                        // as a success.
                                        if(UtilsCommon.isOnline(this)) {
                                            // The p query parameter becomes the analytics group
                                            // name, so a link ending in ?p=abc is logged with
                                            // group abc, and a link without p is logged with null.
                                            logDeeplink(this, inputUri, analyticsType, installTime, inputUri.getQueryParameter("p"));
                                            return;
                                        }
                                    }
                                    // Three outcomes are possible. Found and online has already
                                    // returned. Found but offline is reported as no_internet and
                                    // returns, because the screen is already open. Not found keeps
                                    // no_template and falls back to the main screen.
                                    errorCode = found ? "no_internet" : errorCode;
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, errorCode, logGroup, inputUri, analyticsType);
                                    if (found) {
                                        return;
                                    }
                                    Log.e(TAG, "Undefined Tab or Category id: " + id);
                                } catch (Throwable ignored) {
                                    ignored.printStackTrace();
                                }

                                break;
                            // Handled like a category: a local template row is looked up, the
                            // photo chooser is opened over the main screen, and a no_internet or
                            // no_template failure is reported the same way.
                            case Template:
                                found = false;
                                errorCode = "no_template";

                                try {
                                    DbHelper dbHelper = new DbHelper(this);
                                    TemplateModel template = dbHelper.getTemplateById(id);
                                    found = template != null;
                                    if (found) {
                                        taskStackBuilder = TaskStackBuilder.create(this);
                                        taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                        taskStackBuilder.addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, template));
                                        startTaskStack(taskStackBuilder, async, sessionId);

                                        if (UtilsCommon.isOnline(this)) {
                                            logDeeplink(this, inputUri, analyticsType, installTime, null);
                                            return;
                                        }
                                    }
                                    errorCode = found ? "no_internet" : errorCode;
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, errorCode, "template", inputUri, analyticsType);
                                    if (found) {
                                        return;
                                    }
                                    Log.e(TAG, "Undefined template id: " + id);
                                } catch (Throwable ignored) {
                                    ignored.printStackTrace();
                                }

                                break;
                            case Comment:
                                try {
                                    // Stored as an int by buildIntent and widened to long for the
                                    // API calls. Links built with buildIntentNoParent carry -1
                                    // here.
                                    long parentId = extras.getInt("parent_id");
                                    Response<CompositionAPI.Doc> response = RestClient.getClient(this).fetchDoc(parentId).execute(); // parent combo
                                    if (!response.isSuccessful()) {
                                        String serverError = ErrorHandler.extractErrorMessage(response);
                                        // Non-2xx responses become an HttpException that carries
                                        // the server's message, or the HTTP status text when that
                                        // is empty. The catch below turns it into a Redirect
                                        // failed report and then the fallback.
                                        throw new HttpException(response.code(), UtilsCommon.isEmpty(serverError) ? response.message() : serverError);
                                    }
                                    // Called after each successful response in this method, before
                                    // the body is used.
                                    FeedLoader.onRequestSuccess(this);
                                    CompositionAPI.Doc doc = response.body();
                                    DbHelper dbHelper = new DbHelper(this);
                                    // The fetched composition is saved locally before the activity
                                    // models are built from it.
                                    dbHelper.saveDoc(doc);
                                    CompositionModel compositionModel = new CompositionModel(this, doc, "deeplink");

                                    // The comment is fetched only after its parent composition has
                                    // been saved, and it is looked up by both the parent id and
                                    // the comment id.
                                    Response<CompositionAPI.Comment> commentResponse = RestClient.getClient(this).getComment(parentId, id).execute();
                                    if (!commentResponse.isSuccessful()) {
                                        String serverError = ErrorHandler.extractErrorMessage(commentResponse);
                                        throw new HttpException(commentResponse.code(), UtilsCommon.isEmpty(serverError) ? commentResponse.message() : serverError);
                                    }
                                    FeedLoader.onRequestSuccess(this);
                                    CompositionAPI.Comment comment = commentResponse.body();

                                    // The stack is three deep: the main screen, then the
                                    // composition in the photo chooser, then the comments screen
                                    // focused on this comment.
                                    taskStackBuilder = TaskStackBuilder.create(this);
                                    taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                    taskStackBuilder.addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, compositionModel));
                                    taskStackBuilder.addNextIntent(CompositionCommentsActivity.getCommentIntent(this, compositionModel, comment));
                                    startTaskStack(taskStackBuilder, async, sessionId);

                                    logDeeplink(this, inputUri, analyticsType, installTime, null);
                                    return;
                                } catch (Throwable ex) {
                                    Log.e(TAG, "Redirect failed", ex);
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, "Redirect failed", "comment", inputUri, analyticsType);
                                    Log.e(TAG, "Undefined combo id: " + String.valueOf(id));
                                }

                                break;
                            case Tag:
                                try {
                                    // The hashtag comes from its own extra and the id is ignored.
                                    // buildIntentNoParent passes null, so only buildIntent can
                                    // produce a working Tag link.
                                    String hashtag = extras.getString("hashtag");
                                    // An empty hashtag starts nothing and reports no failure, and
                                    // falls straight through to the Undefined tag log and the
                                    // fallback.
                                    if (!UtilsCommon.isEmpty(hashtag)) {
                                        taskStackBuilder = TaskStackBuilder.create(this);
                                        taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                        taskStackBuilder.addNextIntent(CompositionTagActivity.createLaunchIntent(this, hashtag));
                                        startTaskStack(taskStackBuilder, async, sessionId);

                                        logDeeplink(this, inputUri, analyticsType, installTime, null);
                                        return;
                                    }
                                } catch (Throwable ex) {
                                    Log.e(TAG, "Redirect failed", ex);
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, "Redirect failed", "tag", inputUri, analyticsType);
                                }
                                Log.e(TAG, "Undefined tag");

                                break;
                            // Fetches and saves the composition by id, then stacks the reposts
                            // screen over the photo chooser and the main screen.
                            case Related:
                                try {
                                    Response<CompositionAPI.Doc> response = RestClient.getClient(this).fetchDoc(id).execute();
                                    if (!response.isSuccessful()) {
                                        String serverError = ErrorHandler.extractErrorMessage(response);
                                        throw new HttpException(response.code(), UtilsCommon.isEmpty(serverError) ? response.message() : serverError);
                                    }
                                    FeedLoader.onRequestSuccess(this);
                                    CompositionAPI.Doc doc = response.body();
                                    DbHelper dbHelper = new DbHelper(this);
                                    dbHelper.saveDoc(doc);
                                    CompositionModel compositionModel = new CompositionModel(this, doc, "deeplink");

                                    taskStackBuilder = TaskStackBuilder.create(this);
                                    taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                    taskStackBuilder.addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, compositionModel));
                                    taskStackBuilder.addNextIntent(CompositionRepostsActivity.createDeepLinkIntent(this, compositionModel));
                                    startTaskStack(taskStackBuilder, async, sessionId);

                                    logDeeplink(this, inputUri, analyticsType, installTime, null);
                                    return;
                                } catch (Throwable ex) {
                                    Log.e(TAG, "Redirect failed", ex);
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, "Redirect failed", "related", inputUri, analyticsType);
                                    Log.e(TAG, "Undefined combo id: " + String.valueOf(id));
                                }

                                break;
                            case User:
                                try {
                                    Response<CompositionAPI.UserResult> response = RestClient.getClient(this).user(id).execute();
                                    if (!response.isSuccessful()) {
                                        String serverError = ErrorHandler.extractErrorMessage(response);
                                        throw new HttpException(response.code(), UtilsCommon.isEmpty(serverError) ? response.message() : serverError);
                                    }
                                    FeedLoader.onRequestSuccess(this);
                                    CompositionAPI.UserResult userResult = response.body();
                                    // An invalid or missing user does not throw, so it skips the
                                    // failure report and only reaches the Undefined user id log
                                    // and the fallback.
                                    if (userResult.user != null && userResult.user.isValid()) {
                                        AnalyticsEvent.userProfileOpened(this, false, userResult.user.uid, "other", null);
                                        taskStackBuilder = TaskStackBuilder.create(this);
                                        // The main screen is placed under the profile only when
                                        // the linked user is not the signed-in user. The user's
                                        // own profile opens as the only activity in the stack.
                                        if (userResult.user.uid != Profile.getUserId(this)) {
                                            taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                        }
                                        taskStackBuilder.addNextIntent(UserProfileActivity.createIntent(this, userResult.user, false));
                                        startTaskStack(taskStackBuilder, async, sessionId);

                                        logDeeplink(this, inputUri, analyticsType, installTime, null);
                                        return;
                                    }
                                } catch (Throwable ex) {
                                    Log.e(TAG, "Redirect failed", ex);
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, "Redirect failed", "user", inputUri, analyticsType);
                                }
                                Log.e(TAG, "Undefined user id: " + String.valueOf(id));

                                break;
                            // Same fetch-and-save as Related, but the stack ends at the photo
                            // chooser.
                            case Combo:
                                try {
                                    Response<CompositionAPI.Doc> response = RestClient.getClient(this).fetchDoc(id).execute();
                                    if (!response.isSuccessful()) {
                                        String serverError = ErrorHandler.extractErrorMessage(response);
                                        throw new HttpException(response.code(), UtilsCommon.isEmpty(serverError) ? response.message() : serverError);
                                    }
                                    FeedLoader.onRequestSuccess(this);
                                    CompositionAPI.Doc doc = response.body();
                                    DbHelper dbHelper = new DbHelper(this);
                                    dbHelper.saveDoc(doc);
                                    CompositionModel compositionModel = new CompositionModel(this, doc, "deeplink");

                                    taskStackBuilder = TaskStackBuilder.create(this);
                                    taskStackBuilder.addNextIntent(MainActivity.createIntent(this));
                                    taskStackBuilder.addNextIntent(NewPhotoChooserActivity.createDeepLinkIntent(this, compositionModel));
                                    startTaskStack(taskStackBuilder, async, sessionId);

                                    logDeeplink(this, inputUri, analyticsType, installTime, null);
                                    return;
                                } catch (Throwable ex) {
                                    Log.e(TAG, "Redirect failed", ex);
                                    logDeeplinkOrNotification(this, pushInForeground, push1, push2, pushAction, "Redirect failed", "combo", inputUri, analyticsType);
                                    Log.e(TAG, "Undefined combo id: " + String.valueOf(id));
                                }

                                break;
                            case WebComboBuilder:
                                // Read from an extra that buildIntent does not set. If it is
                                // absent, the first use below throws inside the try and takes the
                                // error path.
                                WebComboBuilderUtils.Data webComboData = intent.getParcelableExtra("deeplink_data");
                                OpeProcessor.UploaderServiceConnector uploaderServiceConnector = null;
                                try {
                                    Uri inputImageUri = Uri.parse(webComboData.imageUrl);
                                    RecentImageSource recentImagesManager = RecentImageSource.getInstance(this);
                                    // The cached copy is used only when the cache says no recache
                                    // is needed. Otherwise imageUri stays null, which starts the
                                    // upload service path.
                                    SizedImageUri imageUri = recentImagesManager.needsRecache(inputImageUri, null, null) ? null : recentImagesManager.getCached(inputImageUri);
                                    if (imageUri == null) {
                                        // The connector is created only on this path, so the
                                        // finally block unbinds only when a bind was attempted.
                                        uploaderServiceConnector = new OpeProcessor.UploaderServiceConnector();

                                        // BIND_AUTO_CREATE starts the CacheAndUpload service if
                                        // needed. A false return aborts the image load through the
                                        // catch.
                                        if (!bindService(new Intent(this, CacheAndUpload.class), uploaderServiceConnector, Context.BIND_AUTO_CREATE)) {
                                            throw new IllegalStateException("can't bind to the service");
                                        }

                                        AnalyticsInfo info = AnalyticsInfo.create(KbdResultActivity.ANALYTICS_NAME, AnalyticsEvent.ProcessingType.getProcessingType(this, KbdResultActivity.ANALYTICS_NAME));

                                        CacheAndUpload uploader = uploaderServiceConnector.getUploader();

                                        // Queues the remote image under the current session id for
                                        // the Cache processing stage, with analytics attributed to
                                        // the keyboard result screen's name.
                                        uploader.addImage(sessionId,
                                                new ImageUriPair(inputImageUri, null, null, null),
                                                true,
                                                info,
                                                AnalyticsEvent.ProcessingStage.Cache);

                                        // The wait is bounded by the dialog's timeout constant. A
                                        // null map or a missing entry falls back to a fresh cache
                                        // lookup, and only if that also fails does the image count
                                        // as a loading error.
                                        Map<Uri, SizedImageUri> resultsMap = uploader.waitForResults(WaitCacheNUploadDialogFragment.WAIT_TIMEOUT);
                                        imageUri = resultsMap != null ? resultsMap.get(inputImageUri) : null;
                                        if (imageUri == null) {
                                            imageUri = recentImagesManager.getCached(inputImageUri);
                                            if (imageUri == null) {
                                                throw new IOException("Image loading error");
                                            }
                                        }
                                    }
                                    // The face check result is passed on to the constructor screen
                                    // as 1 when a face is found and 0 when not.
                                    boolean faceFound = FaceFinderService.hasFace(this, imageUri.uri, null);

                                    taskStackBuilder = TaskStackBuilder.create(this);
                                    Intent mainActivityIntent = MainActivity.createIntent(this);
                                    // NEW_TASK with CLEAR_TASK makes the main screen the new root
                                    // of the task under the constructor screen.
                                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    taskStackBuilder.addNextIntent(mainActivityIntent);
                                    Intent webComboBuilderIntent = ConstructorActivity.createDeeplinkIntent(this, webComboData, new ImageUriPair(inputImageUri, imageUri.uri, null, null), faceFound ? 1 : 0);
                                    taskStackBuilder.addNextIntent(webComboBuilderIntent);
                                    // This branch always posts the stack on the EventBus and
                                    // ignores the async flag, so startTaskStack is never called
                                    // here.
                                    EventBus.getDefault().post(new StartFromDeeplinkEvent(sessionId, taskStackBuilder));
                                } catch (Throwable t) {
                                    // Any failure, from null link data through bind, upload, cache
                                    // or face detection, lands here.
                                    Log.e(TAG, "Deeplink url: " + inputUri, t);
                                    // The push fields are dropped and the type is forced to OTHER,
                                    // so this failure is always reported as a deep link and never
                                    // as a notification.
                                    logDeeplinkOrNotification(this, pushInForeground, null, null, null, "Image loading error", "WebComboBuilder", inputUri, AnalyticsEvent.DeeplinkType.OTHER);
                                    // The original service intent and the link data, which may be
                                    // null, go out with the error event so a subscriber can react.
                                    EventBus.getDefault().post(new WebDeeplinkErrorEvent(sessionId, intent, webComboData));
                                } finally {
                                    // Unbinding runs on success and on failure alike. Errors from
                                    // unbinding are printed and not rethrown.
                                    if (uploaderServiceConnector != null) {
                                        try {
                                            unbindService(uploaderServiceConnector);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }

                                // Returns on both outcomes, so this kind never reaches the
                                // main-screen fallback, even after an error.
                                return;
                            case NeuroPortraits:
                                // Needs both the settings check and a non-null entry intent. If
                                // either is missing, the link only logs and falls back to the main
                                // screen, with no failure report.
                                if (Settings.isValidNeuroPortrait(this)) {
                                    Intent prepareIntent = NeuroPortraitHelper.builtEntryPointIntent(this);
                                    if (prepareIntent != null) {
                                        taskStackBuilder = TaskStackBuilder.create(this);
                                        Intent mainActivityIntent = MainActivity.createIntent(this);
                                        taskStackBuilder.addNextIntent(mainActivityIntent);
                                        taskStackBuilder.addNextIntent(prepareIntent);
                                        startTaskStack(taskStackBuilder, async, sessionId);

                                        logDeeplink(this, inputUri, analyticsType, installTime, null);
                                        return;
                                    } else {
                                        Log.e(TAG, "NeuroPortrait not supported");
                                    }
                                } else {
                                    Log.e(TAG, "NeuroPortrait not supported");
                                }
                                break;
                            // Reached only by a constant that has no case above. The link is
                            // logged and falls back to the main screen.
                            default:
                                Log.e(TAG, "Undefined LinkType: " + linkType.name() + " (" + String.valueOf(linkType.ordinal()) + ")");
                                break;
                        }
                    }
                } catch (Throwable t) {
                    // Failures outside the per-case try blocks are printed and then fall through
                    // to the main-screen fallback.
                    t.printStackTrace();
                }

                // fall back to the main screen
                taskStackBuilder = TaskStackBuilder.create(this);
                // Every case that breaks, and every rejected argument set, ends here with the main
                // screen as the only activity, started or posted according to the async flag.
                Intent actionIntent = MainActivity.createIntent(this);
                taskStackBuilder.addNextIntent(actionIntent);
                startTaskStack(taskStackBuilder, async, sessionId);
                return;
            }
        }

        // Reached only when the intent or its extras are null. Nothing is started or reported to
        // analytics.
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid args: ").append(intent == null ? "intent = null" : "intent.getExtras() = null");
        Log.e(TAG, sb.toString());
    }

    /**
     * Starts the stack at once when async is false. Otherwise it wraps the stack with the session
     * id in a StartFromDeeplinkEvent on the default EventBus and leaves starting it to a
     * subscriber.
     */
    public final void startTaskStack(final TaskStackBuilder taskStackBuilder, final boolean async, final double sessionId) {
        // An empty builder is ignored, which also keeps the intents[0] access below in bounds.
        if(taskStackBuilder.getIntentCount() == 0) return;

        Intent[] intents = taskStackBuilder.getIntents();
        Intent intent = intents[0];
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        if(!async) {
            taskStackBuilder.startActivities();
        } else {
            // The builder is posted as it is, so the subscriber receives the same builder and
            // intents that this method was given.
            EventBus.getDefault().post(new StartFromDeeplinkEvent(sessionId, taskStackBuilder));
        }
    }
}
