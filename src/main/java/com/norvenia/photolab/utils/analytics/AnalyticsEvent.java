/*
 * Turns app moments into named analytics events. Each public method gathers key/value params and
 * calls log or send, which drop null values, turn booleans into "1"/"0" and pass the event to the
 * VMAnalyticManager from AnalyticsWrapper. A few methods also keep state in the analytics
 * SharedPreferences (session index, install source, last feed tab, notification counter). That
 * state feeds later events: the session index becomes a base param, and the last tab decides
 * whether a processing counts as Teaser. Content view batches take another path: appendParam
 * encodes params into a query string, and contentViewed decodes it and logs straight on the
 * wrapper's manager. send and contentViewed catch every Throwable, so a failure there only reaches
 * the system log.
 */
package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.UtilsCommon;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * The app's analytics events. Each method builds its event with its params and hands it to the
 * VMAnalyticManager of AnalyticsWrapper, which routes it to the providers.
 */
public class AnalyticsEvent {
    public static final String TAG = UtilsCommon.getTag(AnalyticsEvent.class);

    /**
     * An anonymous implementation that overrides nothing, so every tracker call runs the
     * interface's own default methods.
     */
    public static final IStickerAnalyticsTracker tracker = new IStickerAnalyticsTracker() {
    };

    /**
     * Result code of the neuro portrait editor, reported with the next share; -1 when none.
     */
    public static volatile int editorResult = -1;

    /**
     * Sent by constant name as the "stage" param, so renaming a constant changes the reported
     * value.
     */
    public enum ProcessingStage {
        Cache, Check, Check_1, Check_2, Check_3, Download_1, Download_2, Download_3, Request, Size, Upload_1, UploadBg_1
    }

    public enum ProcessingType {
        Default, Composition, NeuroPortrait, Constructor, Postprocessing, Teaser, WAStickerTab;

        /**
         * The type follows the template; a plain template started while the teaser feed is the
         * last shown tab counts as a teaser processing.
         */
        public static ProcessingType getProcessingType(Context context, TemplateModel model) {
            // The template's own class is checked before the tab, so a constructor, composition or
            // neuro portrait template keeps its type whichever feed tab was opened last.
            if (model instanceof ConstructorModel) {
                return Constructor;
            }
            if (model instanceof CompositionModel) {
                return Composition;
            }
            if (model instanceof NeuroPortraitStyleModel) {
                return NeuroPortrait;
            }
            // E.g. a plain TemplateModel with TEASER as the stored last tab gives Teaser; with no
            // stored tab it gives Default.
            return isTeaserTab(context) ? Teaser : Default;
        }

        /**
         * For a processing started from a screen that has no template (e.g. the keyboard).
         */
        public static ProcessingType getProcessingType(Context context, String screenName) {
            // Only the stored last tab decides the result here, e.g. TEASER stored gives Teaser.
            return isTeaserTab(context) ? Teaser : Default;
        }

        public static ProcessingType getPostprocessingType(TemplateModel extraTemplate) {
            // A null extra template is not a ConstructorModel and so gives Postprocessing.
            return extraTemplate instanceof ConstructorModel ? Constructor : Postprocessing;
        }

        private static boolean isTeaserTab(Context context) {
            // Reads the value feedTabOpened stores under LAST_TAB; a missing value is null and
            // never equals the teaser name.
            return FeedFragment.FeedType.TEASER.toString().equals(getPrefs(context).getString(LAST_TAB, null));
        }
    }

    /**
     * Sent by constant name as the "for" param of photo_selected.
     */
    public enum PhotoSelectedFor {
        Default, Composition, Construct, Web
    }

    /**
     * Parcelled by constant name so it can travel in intents and saved state.
     */
    public enum DeeplinkType implements Parcelable {
        NOTIFICATION, OTHER, UNKNOWN;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The name is the whole parcel form, so renaming a constant stops older parcels from
            // being read back.
            dest.writeString(name());
        }

        public static final Creator<DeeplinkType> CREATOR = new Creator<DeeplinkType>() {
            @Override
            public DeeplinkType createFromParcel(Parcel in) {
                // valueOf throws for a name that no constant has.
                return DeeplinkType.valueOf(in.readString());
            }

            @Override
            public DeeplinkType[] newArray(int size) {
                return new DeeplinkType[size];
            }
        };
    }

    /**
     * Sent by constant name as the "owner" param of the login events.
     */
    public enum LoginScreenOwner {
        PhotoLab, Facebook, Google
    }

    public enum MethodOfReturn {
        ChangeTab
    }

    public enum PostprocessingSourceType {
        FX, COMBO
    }

    public enum CategorySelectedFrom {
        DRAWER
    }

    public enum FcmTokenFrom {
        Flow
    }

    /**
     * Keys in the analytics preferences file; SESSION_IDX and SRC double as event param names.
     */
    private static final String SESSION_IDX = "session_idx";
    private static final String SRC = "src";
    private static final String LAST_TAB = "last_tab";
    private static final String NOTIFICATIONS_COUNTER = "notifications_counter";

    private static SharedPreferences getPrefs(Context context) {
        // The same preferences file that AnalyticsDeviceBasicInfo names, so these keys sit beside
        // that class's stored values.
        return context.getSharedPreferences(AnalyticsDeviceBasicInfo.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Builds the event from key/value pairs and logs it. Null values are left out; booleans are
     * sent as "1"/"0".
     */
    private static void send(Context context, String event, boolean important, Object... keyValues) {
        // A null context drops the event without logging anything.
        if (context == null) {
            return;
        }
        try {
            EventParams.Builder builder = EventParams.builder();
            // Walks the key/value pairs; the i + 1 bound drops an odd trailing key, so ("a", 1,
            // "b") sends only a=1.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                if (value instanceof Boolean) {
                    // E.g. true becomes "1", so providers get one string form for flags.
                    value = ((Boolean) value) ? "1" : "0";
                }
                // A null value leaves the key out entirely instead of sending "null"; enums,
                // numbers and uris go through toString.
                if (value != null) {
                    // Keys must be Strings; any other key throws ClassCastException, which the
                    // catch below absorbs.
                    builder.put((String) keyValues[i], value.toString());
                }
            }
            // The important flag is passed through unchanged; log always sends false.
            AnalyticsWrapper.getAnalyticManager(context).logEvent(event, builder.build(), important, false);
        } catch (Throwable t) {
            // Any failure while building or logging only reaches the system log, so callers never
            // see an exception.
            Log.e(TAG, "log " + event, t);
        }
    }

    private static void log(Context context, String event, Object... keyValues) {
        send(context, event, false, keyValues);
    }

    private static String screenName(Context context, String className) {
        // A null class name gives null, which send then leaves out; any other name is mapped by
        // AnalyticsUtils.
        return className == null ? null : AnalyticsUtils.resolveScreenName(context, className);
    }

    // session, user, app state

    public static Integer getSessionIdx(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Null means no session has started yet, which keeps it apart from a stored 0.
        return prefs.contains(SESSION_IDX) ? prefs.getInt(SESSION_IDX, 0) : null;
    }

    public static String getSrc(Context context) {
        return getPrefs(context).getString(SRC, null);
    }

    /**
     * Starts a new session: the stored index goes up by one and is sent with every later event.
     */
    public static void logSession(Context context, boolean withHash, String apkHash) {
        Integer previous = getSessionIdx(context);
        // First launch: nothing is stored, so the index is 1; with 4 stored, the new index is 5.
        int sessionIdx = previous == null ? 1 : previous + 1;
        // apply updates the in-memory preferences at once and writes to disk later, so
        // getSessionIdx sees the new value right away.
        getPrefs(context).edit().putInt(SESSION_IDX, sessionIdx).apply();
        String idx = Integer.toString(sessionIdx);
        // Put into the manager's base params so that later events carry the same index.
        AnalyticsWrapper.getAnalyticManager(context).baseParams.put(SESSION_IDX, idx);
        // apk_hash is null, and thus left out, unless withHash is true.
        log(context, "session", "session_idx", idx, "signed", withHash, "apk_hash", withHash ? apkHash : null);
    }

    public static void logUser(Context context, int userId, String userName) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        // Set as a stored param on the manager before the event; the user event itself only tells
        // whether a name exists.
        manager.setStoredParam("user_id", Integer.toString(userId));
        log(context, "user", "user_id", userId, "has_name", !TextUtils.isEmpty(userName));
    }

    public static void appOpen(Context context, String screen) {
        log(context, "app_open", "screen", screenName(context, screen));
    }

    public static void appClose(Context context, String screen, String reason, boolean important) {
        // Unlike log, passes the caller's important flag through.
        send(context, "app_close", important, "screen", screenName(context, screen), "reason", reason);
    }

    public static void screenTime(Context context, String screen, String action, long duration) {
        // Both the screen and the action go through the screen name mapping.
        log(context, "screen_time", "screen", screenName(context, screen), "action", screenName(context, action),
                "duration", duration);
    }

    public static void logScreenState(Context context, String screen, String state, boolean important) {
        send(context, "screen_state", important, "screen", screenName(context, screen), "state", state);
    }

    public static void fcmToken(Context context, String token, boolean changed, FcmTokenFrom from) {
        log(context, "fcm_token", "has_token", !TextUtils.isEmpty(token), "changed", changed, "from", from);
    }

    public static void permissionResult(Context context, int result) {
        log(context, "permission_result", "result", result);
    }

    public static void checkNewConfig(Context context, boolean background) {
        log(context, "check_new_config", "background", background);
    }

    public static void checkNewConfigResult(Context context, boolean background, String newConfigVersion, int code) {
        // config_id carries the new config version string, left out when it is null.
        log(context, "check_new_config_result", "background", background, "config_id", newConfigVersion, "code", code);
    }

    public static void logImageLoadError(Context context, String model, String message) {
        log(context, "image_load_error", "model", model, "message", message);
    }

    public static void logEvent(Context context, String event, String from) {
        log(context, event, "from", from);
    }

    public static void logEasterEgg(Context context) {
        log(context, "easter_egg");
    }

    public static void logFeedbackStarted(Context context) {
        log(context, "feedback_started");
    }

    public static void rateUsDialogClick(Context context, String action) {
        log(context, "rate_us_dialog", "action", action);
    }

    /**
     * Opening a deeplink stores its "src" once, so later events carry the install source.
     */
    public static void deeplinkOpened(Context context, Uri uri, boolean success, DeeplinkType type,
                                      String installTime, String groupName) {
        // Opaque uris such as mailto:x are skipped, because getQueryParameter throws on them.
        String src = uri == null || uri.isOpaque() ? null : uri.getQueryParameter(SRC);
        // Only the first non-empty src is kept: after ?src=a, a later ?src=b leaves "a" stored.
        if (!TextUtils.isEmpty(src) && getSrc(context) == null) {
            getPrefs(context).edit().putString(SRC, src).apply();
        }
        // The uri reaches the event through toString, query included.
        log(context, "deeplink_opened", "url", uri, "success", success, "type", type,
                "install_time", installTime, "group", groupName);
    }

    public static void notificationOpened(Context context, Boolean inForeground, String pushV1, String pushV2,
                                          String pushAction, String errorCode, String errorData) {
        SharedPreferences prefs = getPrefs(context);
        // Read-modify-write of a running count of opened notifications; this event does not send
        // the count.
        prefs.edit().putInt(NOTIFICATIONS_COUNTER, prefs.getInt(NOTIFICATIONS_COUNTER, 0) + 1).apply();
        log(context, "notification_opened", "foreground", inForeground, "v1", pushV1, "v2", pushV2,
                "action", pushAction, "error_code", errorCode, "error_data", errorData);
    }

    // buttons and screens

    public static void backPressed(Activity activity, boolean isUi) {
        // Same event name as backButtonPressed; this one takes the screen from the activity.
        log(activity, "back_pressed", "screen", AnalyticsUtils.getScreenName(activity), "ui", isUi);
    }

    public static void backButtonPressed(Context context, boolean isUi, String screen) {
        log(context, "back_pressed", "screen", screenName(context, screen), "ui", isUi);
    }

    public static void buttonClick(Context context, String button, String from) {
        log(context, "button_click", "button", button, "from", from);
    }

    public static void buttonTapped(Context context, String button) {
        buttonClick(context, button, null);
    }

    public static void closeButtonTapped(Context context, boolean isUi, String panel) {
        log(context, "close_button_tapped", "ui", isUi, "panel", panel);
    }

    public static void buyProClicked() {
        // This event has no context parameter, so it uses the wrapper's app context; before a
        // wrapper exists, nothing is logged.
        AnalyticsWrapper wrapper = AnalyticsWrapper.instance;
        if (wrapper != null) {
            // A null current screen sends no screen param instead of being mapped.
            log(wrapper.appContext, "buy_pro_clicked", "screen", wrapper.currentScreen == null ? null
                    : screenName(wrapper.appContext, wrapper.currentScreen));
        }
    }

    public static void categorySelected(Context context, String category, String from) {
        log(context, "category_selected", "category", category, "from", from);
    }

    public static void logCategoryEvent(Context context, String event, String templateId, String categoryId) {
        log(context, event, "template", templateId, "category", categoryId);
    }

    public static void logAction(Activity activity, String action, String screen, String id, String extra) {
        logAction(activity, action, screen, id, extra, null, null);
    }

    public static void logAction(Activity activity, String action, String screen, String id,
                                 String extra1, String extra2, String extra3) {
        // Without an explicit screen, the activity's own screen name is sent.
        log(activity, "action", "action", action,
                "screen", screen != null ? screen : AnalyticsUtils.getScreenName(activity),
                "id", id, "extra1", extra1, "extra2", extra2, "extra3", extra3);
    }

    public static void menuEvent(Context context, String action, String menu, String screen, String id, String userId) {
        log(context, "menu", "action", action, "menu", menu, "screen", screen, "id", id, "user_id", userId);
    }

    public static void tabClick(Context context, String tab, String id, String extra1, String extra2) {
        log(context, "tab_click", "tab", tab, "id", id, "extra1", extra1, "extra2", extra2);
    }

    public static void tagClick(Context context, CompositionAPI.Tag tag, boolean fromDescription, String screen, int position) {
        // A null tag sends no tag param; fromDescription tells whether the tag was tapped in a
        // description.
        log(context, "tag_click", "tag", tag == null ? null : tag.term, "description", fromDescription,
                "screen", screen, "position", position);
    }

    public static void soundToggled(Context context, String comboId, boolean enabled, String from) {
        log(context, "sound_toggled", "combo_id", comboId, "enabled", enabled, "from", from);
    }

    public static void saveToGalleryClicked(Context context) {
        log(context, "save_to_gallery_clicked");
    }

    public static void appShared(Context context, AppShareItem item) {
        // The target is the share item's package name.
        log(context, "app_shared", "target", item == null ? null : item.getPackageName());
    }

    public static void shareToInstagram(Context context, String legacyId) {
        log(context, "share_to_instagram", "legacy_id", legacyId);
    }

    // feed, combos, profile

    public static void feedTabOpened(Context context, FeedFragment.FeedType feedType, String from) {
        String tab = feedType == null ? null : feedType.toString();
        // putString with null removes the key, so a null tab clears the stored last tab and
        // processings stop counting as Teaser.
        getPrefs(context).edit().putString(LAST_TAB, tab).apply();
        log(context, "feed_tab_opened", "tab", tab, "from", from);
    }

    public static void hashtagTabSelected(Context context, FeedFragment.FeedType feedType, String hashtag) {
        // The tab enum goes through toString inside send, giving the same value that feedTabOpened
        // stores.
        log(context, "hashtag_tab_selected", "tab", feedType, "hashtag", hashtag);
    }

    public static void logFeedItemClicked(Context context, String comboId, int position, String section, String hashtag) {
        log(context, "feed_item_clicked", "combo_id", comboId, "position", position, "section", section,
                "hashtag", hashtag);
    }

    public static void logConstructorOpened(Context context, String from, Long id) {
        log(context, "constructor_opened", "from", from, "id", id);
    }

    public static void constructorOpen(Context context, String from, Long id) {
        // Alias of logConstructorOpened; both send constructor_opened.
        logConstructorOpened(context, from, id);
    }

    public static void logUserProfileOpened(Context context, boolean own, long userId, String from, String fromUserId) {
        log(context, "user_profile_opened", "own", own, "user_id", userId, "from", from, "from_user_id", fromUserId);
    }

    public static void userProfileOpened(Context context, boolean own, long userId, String from, String fromUserId) {
        // userProfileOpened and userProfileOpen both forward here, so all three send the same
        // user_profile_opened event.
        logUserProfileOpened(context, own, userId, from, fromUserId);
    }

    public static void userProfileOpen(Context context, boolean own, long userId, String from, String fromUserId) {
        logUserProfileOpened(context, own, userId, from, fromUserId);
    }

    public static void collectionOpened(Context context, boolean own, long userId, String from, String fromUserId) {
        log(context, "collection_opened", "own", own, "user_id", userId, "from", from, "from_user_id", fromUserId);
    }

    public static void collectionEvent(Context context, String event, String screen, String action, String id,
                                       String userId, String extra1, String extra2) {
        // The event name comes from the caller, so every collection event shares this one param
        // layout.
        log(context, event, "screen", screen, "action", action, "id", id, "user_id", userId,
                "extra1", extra1, "extra2", extra2);
    }

    public static void bookmarkChanged(Context context, boolean bookmarked, long modelId, int userId, String screen) {
        log(context, "bookmark_changed", "bookmarked", bookmarked, "id", modelId, "user_id", userId, "screen", screen);
    }

    public static void likeTapped(Context context, String comboId, String source, String tag, int noAdPosition) {
        log(context, "like_tapped", "combo_id", comboId, "source", source, "tag", tag, "position", noAdPosition);
    }

    public static void unlikeTapped(Context context, String comboId) {
        log(context, "unlike_tapped", "combo_id", comboId);
    }

    public static void commentsOpened(Context context, String comboId) {
        log(context, "comments_opened", "combo_id", comboId);
    }

    public static void comboAbuse(Context context, String comboId) {
        log(context, "combo_abuse", "combo_id", comboId);
    }

    public static void comboDelete(Context context, String comboId) {
        log(context, "combo_delete", "combo_id", comboId);
    }

    public static void addDescription(Context context, String comboId) {
        log(context, "add_description", "combo_id", comboId);
    }

    public static void editDescription(Context context, String comboId) {
        log(context, "edit_description", "combo_id", comboId);
    }

    public static void compositionDescriptionClicked(Context context) {
        log(context, "composition_description_clicked");
    }

    public static void comboWithTextShown(Context context, String comboId, int stepsCount) {
        log(context, "combo_with_text_shown", "combo_id", comboId, "steps", stepsCount);
    }

    // login

    public static void logLoginStart(Context context, CompositionLoginActivity.From from, LoginScreenOwner owner) {
        log(context, "login_start", "from", from, "owner", owner);
    }

    public static void logLoginCancelled(Context context, CompositionLoginActivity.From from, String reason, LoginScreenOwner owner) {
        log(context, "login_cancelled", "from", from, "reason", reason, "owner", owner);
    }

    /**
     * Only whether the names and the email were given is sent, never the values.
     */
    public static void logLoginSuccess(Context context, CompositionLoginActivity.From from, SocialProvider provider,
                                       String givenName, String fullName, String email, String extra1, String extra2) {
        // Only has_* flags are sent for the names and the email, so their values never reach the
        // event.
        log(context, "login_success", "from", from, "provider", provider,
                "has_given_name", !TextUtils.isEmpty(givenName), "has_full_name", !TextUtils.isEmpty(fullName),
                "has_email", !TextUtils.isEmpty(email), "extra1", extra1, "extra2", extra2);
    }

    public static void loginScreenLeft(Context context, CompositionLoginActivity.From from, LoginScreenOwner owner) {
        log(context, "login_screen_left", "from", from, "owner", owner);
    }

    public static void loginScreenReturned(Context context, CompositionLoginActivity.From from, MethodOfReturn method,
                                           LoginScreenOwner owner) {
        log(context, "login_screen_returned", "from", from, "method", method, "owner", owner);
    }

    // photos

    public static void photoSelected(Context context, String legacyId, String source, String photoSource,
                                     PhotoSelectedFor selectedFor, int index, int position,
                                     String extra1, String extra2, String extra3) {
        log(context, "photo_selected", "legacy_id", legacyId, "source", source, "photo_source", photoSource,
                "for", selectedFor, "index", index, "position", position,
                "extra1", extra1, "extra2", extra2, "extra3", extra3);
    }

    public static void logPhotoSelected(Context context, String legacyId, String source, String photoSource,
                                        PhotoSelectedFor selectedFor, int index, int position,
                                        String extra1, String extra2, String extra3) {
        // Alias of the photoSelected overload with the same arguments.
        photoSelected(context, legacyId, source, photoSource, selectedFor, index, position, extra1, extra2, extra3);
    }

    /**
     * A photo taken with the camera or picked from the gallery on the camera screen.
     */
    public static void photoSelected(Context context, boolean fromGallery, String time, Boolean frontCamera,
                                     boolean isChange, String uriInfo) {
        // Shares the photo_selected name with the other overload but sends source as "gallery" or
        // "camera"; a null frontCamera is left out.
        log(context, "photo_selected", "source", fromGallery ? "gallery" : "camera", "time", time,
                "front_camera", frontCamera, "change", isChange, "uri_info", uriInfo);
    }

    public static void logPostprocessingPhotoSelected(Context context, String legacyId, String source,
                                                      String localId, int index) {
        log(context, "postprocessing_photo_selected", "legacy_id", legacyId, "source", source,
                "local_id", localId, "index", index);
    }

    public static void logPhotosMoved(Context context, boolean postprocessing, String legacyId, int from, int to) {
        log(context, "photos_moved", "postprocessing", postprocessing, "legacy_id", legacyId, "from", from, "to", to);
    }

    // processing

    public static void processingStart(Context context, TemplateModel template, String extra) {
        // The type needs the context because a plain template's type depends on the stored last
        // tab; a null template sends neither legacy id nor type.
        log(context, "processing_start", "legacy_id", template == null ? null : template.getProcessingLegacyId(),
                "type", template == null ? null : ProcessingType.getProcessingType(context, template), "extra", extra);
    }

    public static void processingResult(Context context, TemplateModel template, boolean success, String resultId,
                                        String error) {
        // Unlike processingStart, no type is sent with the result.
        log(context, "processing_result", "legacy_id", template == null ? null : template.getProcessingLegacyId(),
                "success", success, "result_id", resultId, "error", error);
    }

    public static void processingStage(Context context, String legacyId, String extra1, String extra2,
                                       ProcessingStage stage, String code, String description, String state) {
        log(context, "processing_stage", "legacy_id", legacyId, "extra1", extra1, "extra2", extra2,
                "stage", stage, "code", code, "description", description, "state", state);
    }

    public static void processingSizes(Context context, TemplateModel template, Size sourceSize, Size remoteSize,
                                       Size resultSize, String source, Long id, Uri resultUri) {
        // Each size becomes "WxH" and a null size is left out; the result uri is sent through
        // toString.
        log(context, "processing_sizes", "legacy_id", template == null ? null : template.getProcessingLegacyId(),
                "source_size", formatSize(sourceSize), "remote_size", formatSize(remoteSize),
                "result_size", formatSize(resultSize),
                "source", source, "id", id, "result_uri", resultUri);
    }

    private static String formatSize(Size size) {
        // E.g. a 1024 by 768 size gives "1024x768".
        return size == null ? null : size.width + "x" + size.height;
    }

    public static void processingStepError(Context context, String comboId, String stepId, String stepIndex,
                                           ProcessingStage stage, String code, String description, String kind) {
        log(context, "processing_step_error", "combo_id", comboId, "step_id", stepId, "step", stepIndex,
                "stage", stage, "code", code, "description", description, "kind", kind);
    }

    public static void processingVariantsShown(Context context, List<ResultVariant> variants) {
        // Joins template names with commas: variants A and B give count 2 and "A,B".
        StringBuilder names = new StringBuilder();
        if (variants != null) {
            for (ResultVariant variant : variants) {
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(variant.templateName);
            }
        }
        // A null list sends count 0 and an empty variants string, which is not null and so is
        // still sent.
        log(context, "processing_variants_shown", "count", variants == null ? 0 : variants.size(),
                "variants", names.toString());
    }

    public static void processingVariantSelected(Context context, String templateName) {
        log(context, "processing_variant_selected", "variant", templateName);
    }

    public static void compositionProcessingStart(Context context, String comboId, int noAdPosition, String extra) {
        log(context, "composition_processing_start", "combo_id", comboId, "position", noAdPosition, "extra", extra);
    }

    public static void compositionProcessingResult(Context context, String comboId, boolean success, String tag,
                                                   String source, int noAdPosition, String error) {
        log(context, "composition_processing_result", "combo_id", comboId, "success", success, "tag", tag,
                "source", source, "position", noAdPosition, "error", error);
    }

    public static void compositionStepStarted(Context context, String comboId, String stepId, int stepIndex) {
        log(context, "composition_step_started", "combo_id", comboId, "step_id", stepId, "step", stepIndex);
    }

    public static void compositionStepTime(Context context, String comboId, String stepId, int stepIndex, long timeMs) {
        log(context, "composition_step_time", "combo_id", comboId, "step_id", stepId, "step", stepIndex,
                "time", timeMs);
    }

    public static void compositionStepError(Context context, String comboId, String stepId, int stepIndex,
                                            ProcessingStage stage, String code, String description) {
        log(context, "composition_step_error", "combo_id", comboId, "step_id", stepId, "step", stepIndex,
                "stage", stage, "code", code, "description", description);
    }

    public static void neuroPortraitProcessingStart(Context context, String styleId, String comboId) {
        log(context, "neuro_portrait_processing_start", "style_id", styleId, "combo_id", comboId);
    }

    public static void neuroPortraitProcessingResult(Context context, String styleId, String comboId, boolean success,
                                                     String imageSource, String neuroId) {
        log(context, "neuro_portrait_processing_result", "style_id", styleId, "combo_id", comboId,
                "success", success, "image_source", imageSource, "neuro_id", neuroId);
    }

    public static void similarSearchStart(Context context, String imageSource) {
        log(context, "similar_search_start", "image_source", imageSource);
    }

    public static void similarSearchResult(Context context, boolean success, int code, String error, String count,
                                           String imageSource) {
        log(context, "similar_search_result", "success", success, "code", code, "error", error, "count", count,
                "image_source", imageSource);
    }

    // constructor

    public static void constructorStepStarted(Context context, String stepId, int index, String extra, int maxSteps,
                                              ProcessingResultEvent previous, int variant) {
        // prev_result is the result id of the previous step's event, left out when there is none.
        log(context, "constructor_step_started", "step_id", stepId, "step", index, "extra", extra,
                "max_steps", maxSteps, "prev_result", previous == null ? null : previous.resultId,
                "variant", variant);
    }

    public static void constructorStepProcessed(Context context, String stepId, int index, String extra, int maxSteps,
                                                ProcessingResultEvent previous, int variant, boolean success) {
        log(context, "constructor_step_processed", "step_id", stepId, "step", index, "extra", extra,
                "max_steps", maxSteps, "prev_result", previous == null ? null : previous.resultId,
                "variant", variant, "success", success);
    }

    public static void constructorEffectApplied(Context context, String effectId, int activeIndex, String tabId,
                                                int maxSteps, String trackingResult, String extra) {
        log(context, "constructor_effect_applied", "effect_id", effectId, "step", activeIndex, "tab_id", tabId,
                "max_steps", maxSteps, "result", trackingResult, "extra", extra);
    }

    public static void constructorFinished(Context context, int activeVariant, int maxSteps) {
        log(context, "constructor_finished", "variant", activeVariant, "max_steps", maxSteps);
    }

    public static void constructorDoneClicked(Context context) {
        log(context, "constructor_done_clicked");
    }

    public static void constructorShareClicked(Context context) {
        log(context, "constructor_share_clicked");
    }

    public static void editMaskClicked(Context context) {
        // The screen is sent only when the context is an Activity; otherwise the param is left
        // out.
        log(context, "edit_mask_clicked", "screen", context instanceof Activity
                ? AnalyticsUtils.getScreenName((Activity) context) : null);
    }

    public static void editMaskTapped(Context context) {
        editMaskClicked(context);
    }

    // result, postprocessing, share

    public static void resultScreenShown(Context context, TemplateModel template, boolean hasEditableMasks) {
        log(context, "result_screen_shown", "legacy_id", template == null ? null : template.getProcessingLegacyId(),
                "masks", hasEditableMasks);
    }

    public static void setEditorResult(int result) {
        // The field is volatile, so a write from any thread is seen by the next reader.
        editorResult = result;
    }

    /**
     * The last path segment of a result URL, without its query.
     */
    public static String formatResultUrl(String resultUrl) {
        if (resultUrl == null) {
            return null;
        }
        String result = resultUrl;
        // The query is cut first, so slashes inside it cannot pick the segment.
        int query = result.indexOf('?');
        if (query >= 0) {
            result = result.substring(0, query);
        }
        int slash = result.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < result.length()) {
            result = result.substring(slash + 1);
        }
        return result;
    }

    public static void saveAndShareButtonTapped(Context context, String legacyId, String result, String actionType) {
        log(context, "save_and_share_tapped", "legacy_id", legacyId, "result", result, "action", actionType);
    }

    public static void comboSaveAndShareTapped(Context context, String comboId, String actionType) {
        log(context, "combo_save_and_share_tapped", "combo_id", comboId, "action", actionType);
    }

    public static void postprocessingOpened(Context context, String legacyId, String kind, String trackingInfo,
                                            PostprocessingSourceType sourceType) {
        log(context, "postprocessing_opened", "legacy_id", legacyId, "kind", kind, "result", trackingInfo,
                "source_type", sourceType);
    }

    public static void postprocessingTabSelected(Context context, String legacyId, String tabId, int position,
                                                 Postprocessing.Kind kind, PostprocessingSourceType sourceType) {
        log(context, "postprocessing_tab_selected", "legacy_id", legacyId, "tab_id", tabId, "position", position,
                "kind", kind, "source_type", sourceType);
    }

    public static void postprocessingApplied(Context context, String legacyId, String effectId, int effectPosition,
                                             long time, String tabId, PostprocessingSourceType sourceType,
                                             String resultId) {
        log(context, "postprocessing_applied", "legacy_id", legacyId, "effect_id", effectId,
                "position", effectPosition, "time", time, "tab_id", tabId, "source_type", sourceType,
                "result_id", resultId);
    }

    public static void postprocessingClosed(Context context, String legacyId, String lastEffectId, String tabId,
                                            PostprocessingSourceType sourceType, String resultId) {
        log(context, "postprocessing_closed", "legacy_id", legacyId, "effect_id", lastEffectId, "tab_id", tabId,
                "source_type", sourceType, "result_id", resultId);
    }

    public static void resultShared(Context context, String legacyId, String target, boolean watermark, String from,
                                    boolean saveOnly, String trackingInfo) {
        log(context, "result_shared", "legacy_id", legacyId, "target", target, "watermark", watermark,
                "from", from, "save_only", saveOnly, "result", trackingInfo);
    }

    public static void compositionShared(Context context, String comboId, String target, boolean watermark,
                                         String from, String source, String tag, int noAdPosition) {
        log(context, "composition_shared", "combo_id", comboId, "target", target, "watermark", watermark,
                "from", from, "source", source, "tag", tag, "position", noAdPosition);
    }

    public static void constructorShared(Context context, String stepId, String target, boolean watermark,
                                         boolean saveOnly, int position, int maxSteps) {
        log(context, "constructor_shared", "step_id", stepId, "target", target, "watermark", watermark,
                "save_only", saveOnly, "step", position, "max_steps", maxSteps);
    }

    public static void comboShared(Context context, String legacyId, String target, String type,
                                   String step1, String step2, String step3) {
        log(context, "combo_shared", "legacy_id", legacyId, "target", target, "type", type,
                "step1", step1, "step2", step2, "step3", step3);
    }

    public static void aiDrawingGuideShown(Context context) {
        log(context, "ai_drawing_guide_shown");
    }

    public static void aiDrawingGuideClosed(Context context, boolean processed) {
        log(context, "ai_drawing_guide_closed", "processed", processed);
    }

    // web banners

    public static void webBannerRequest(Context context, String method, String placement) {
        log(context, "web_banner_request", "method", method, "placement", placement);
    }

    public static void webBannerHeadResponse(Context context, int code, String message, String method,
                                             String bannerId, String placement, Boolean nativeDownloaded) {
        log(context, "web_banner_response", "code", code, "message", message, "method", method,
                "banner_id", bannerId, "placement", placement, "native_downloaded", nativeDownloaded);
    }

    public static void webBannerGetResponse(Context context, int code, String message, String method,
                                            String placement, String bannerId) {
        // Same event as the HEAD response, with nativeDownloaded null and so left out; placement
        // comes before bannerId in this signature, and each is passed to its own slot.
        webBannerHeadResponse(context, code, message, method, bannerId, placement, null);
    }

    public static void logBannerShown(Context context, String placementResultId, String placement, String extra,
                                      ShowOnLaunchReason reason) {
        log(context, "web_banner_shown", "result_id", placementResultId, "placement", placement, "extra", extra,
                "reason", reason);
    }

    public static void webBannerShown(Context context, String placementResultId, String placement, String extra,
                                      ShowOnLaunchReason reason) {
        // Alias of logBannerShown; both send web_banner_shown.
        logBannerShown(context, placementResultId, placement, extra, reason);
    }

    public static void webBannerClosed(Context context, String placementResultId, String placement) {
        log(context, "web_banner_closed", "result_id", placementResultId, "placement", placement);
    }

    public static void webBannerAction(Context context, String action, String bannerId, String placement, String extra) {
        log(context, "web_banner_action", "action", action, "banner_id", bannerId, "placement", placement,
                "extra", extra);
    }

    // web photo search

    public static void webSearchFieldTap(Context context, String tab) {
        log(context, "web_search_field_tap", "tab", tab);
    }

    public static void webSearchQuery(Context context, String query, String source, String tab) {
        // The query text is sent as typed.
        log(context, "web_search_query", "query", query, "source", source, "tab", tab);
    }

    public static void webSearchResult(Context context, String query, String source, int count, String tab, int offset) {
        log(context, "web_search_result", "query", query, "source", source, "count", count, "tab", tab,
                "offset", offset);
    }

    public static void webTagsLoaded(Context context, String tab) {
        log(context, "web_tags_loaded", "tab", tab);
    }

    public static void webTagsReload(Context context, String tab) {
        log(context, "web_tags_reload", "tab", tab);
    }

    // content views (see ContentViewsCollector)

    /**
     * Appends "&key=value", URL-encoded; a null value appends nothing.
     */
    public static void appendParam(StringBuilder sb, String key, String value) {
        // Only null is skipped; an empty value still appends "&key=".
        if (value == null) {
            return;
        }
        try {
            // Form encoding turns "a b&c" into "a+b%26c", so a value cannot split the string at a
            // stray '&', and contentViewed decodes it back. Every pair starts with '&', so a built
            // string begins with one.
            sb.append('&').append(key).append('=').append(URLEncoder.encode(value, "utf-8"));
        } catch (Throwable t) {
            Log.e(TAG, "appendParam " + key, t);
        }
    }

    public static void appendContentViewsParams(Context context, String screen, String id, StringBuilder sb) {
        appendParam(sb, "screen", screen);
        appendParam(sb, "id", id);
    }

    public static void appendFeedParams(Context context, FeedFragment.FeedType feedType, String feedId, StringBuilder sb) {
        // The fixed screen value lets contentViewed's event tell feed views apart from other
        // screens.
        appendParam(sb, "screen", "feed");
        // A null feed type adds no feed param.
        appendParam(sb, "feed", feedType == null ? null : feedType.toString());
        appendParam(sb, "id", feedId);
    }

    public static void appendWebTabParams(Context context, StringBuilder sb, String tab) {
        // The fixed screen value marks these views as coming from the web photo chooser.
        appendParam(sb, "screen", "web_photo_chooser");
        appendParam(sb, "tab", tab);
    }

    /**
     * One event for the ids a collector gathered, with the params its sender appended.
     */
    public static void contentViewed(String collector, Object type, List<Object> ids, String sendParams) {
        AnalyticsWrapper wrapper = AnalyticsWrapper.instance;
        // Nothing is sent before the wrapper exists, or for a null or empty batch.
        if (wrapper == null || ids == null || ids.isEmpty()) {
            return;
        }
        StringBuilder idList = new StringBuilder();
        // Ids are joined with commas through their string form, e.g. [12, 15] gives count 2 and
        // ids "12,15".
        for (Object id : ids) {
            if (idList.length() > 0) {
                idList.append(',');
            }
            idList.append(id);
        }
        try {
            // Built directly rather than through send, so null filtering and boolean conversion do
            // not apply to these params.
            EventParams.Builder builder = EventParams.builder()
                    .put("collector", collector)
                    .put("type", type == null ? null : type.toString())
                    .put("count", Integer.toString(ids.size()))
                    .put("ids", idList.toString());
            if (!TextUtils.isEmpty(sendParams)) {
                // Splits the string that appendParam built: "&screen=feed&id=7" gives "",
                // "screen=feed" and "id=7"; the leading empty piece has no '=' and is skipped.
                for (String pair : sendParams.split("&")) {
                    int eq = pair.indexOf('=');
                    // eq > 0 also skips a piece with an empty key, such as "=x".
                    if (eq > 0) {
                        // Decoding undoes appendParam's encoding, so "a+b%26c" comes back as "a
                        // b&c".
                        builder.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                    }
                }
            }
            // Logged straight on the wrapper's manager as not important, bypassing send and its
            // context check.
            wrapper.analyticManager.logEvent("content_viewed", builder.build(), false, false);
        } catch (Throwable t) {
            Log.e(TAG, "contentViewed " + collector, t);
        }
    }
}
