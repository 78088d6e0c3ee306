/*
 * Holds the app settings parsed from the bundled config and serves them through static getters.
 * get() loads them once, lazily, using double-checked locking over the volatile sSettings. When
 * the asset can't be read or has no settings object, it falls back to an all-default Settings;
 * preloadAsync runs the same load on a background executor. Most getters return one field. A few
 * combine several sources: the on-launch banner check uses the config, a per-process flag and a
 * show time stored in SharedPreferences, and the postprocessing tabs are filtered by effect counts
 * for a mode and face flags.
 */
package com.norvenia.photolab.models.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app settings: the "settings" object of the config shipped in assets/config.json, read once
 * through Gson and kept in memory. The static getters are what the screens ask.
 */
public class Settings {

    public static final String TAG = UtilsCommon.getTag(Settings.class);

    public static final String NEURO_PORTRAIT_ITEM_ID = "neuro_portrait";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * Defaults to 30 in the fallback new Settings(). Because Gson builds this class through its
     * no-argument constructor, it is also 30 when the key is missing from the JSON.
     */
    @SerializedName("analytics_flush_seconds")
    public int analyticsFlushSeconds = 30;

    /**
     * Like each primitive field below without an initializer, this reads 0 or false when the key
     * is absent or the defaults are in use.
     */
    @SerializedName("default_tab")
    public int defaultTab;

    @SerializedName("show_new_profile")
    public boolean showNewProfile;

    @SerializedName("handle_back_on_root_screen")
    public boolean handleBackOnRootScreen;

    @SerializedName("show_send_logs_to_support_dialog")
    public boolean showSendLogsToSupportDialog;

    @SerializedName("go_pro_in_app_enable")
    public boolean goProInAppEnable;

    @SerializedName("show_postdownload_go_pro_banner")
    public boolean showPostdownloadGoProBanner;

    @SerializedName("web_pro_banner")
    public boolean webProBanner;

    @SerializedName("web_pro_banner_base_url")
    public String webProBannerBaseUrl;

    /** Seconds; zero or less keeps the client's own timeouts. */
    @SerializedName("web_pro_banner_request_timeout")
    public int webProBannerRequestTimeout;

    @SerializedName("placements_preload_order")
    public String[] placementsPreloadOrder;

    /** Per placement: package name to the query parameter that tells whether it is installed. */
    @SerializedName("placements_installed_params")
    public Map<String, Map<String, String>> placementsInstalledParams;

    @SerializedName("on_launch_banner_active")
    public boolean onLaunchBannerActive;

    /** Whether the on-launch banner belongs to the delayed check or to the immediate one. */
    @SerializedName("on_launch_banner_delayed")
    public boolean onLaunchBannerDelayed;

    /** The least time between two on-launch banners. */
    @SerializedName("on_launch_banner_interval_seconds")
    public long onLaunchBannerIntervalSeconds;

    @SerializedName("constructor_max_steps_count")
    public int constructorMaxStepsCount;

    @SerializedName("show_constructor_on_result")
    public boolean showConstructorOnResult;

    @SerializedName("show_constructor_on_result_combo")
    public boolean showConstructorOnResultCombo;

    @SerializedName("show_constructor_new_ui_feed")
    public boolean showConstructorNewUiFeed;

    @SerializedName("show_constructor_new_ui_profile")
    public boolean showConstructorNewUiProfile;

    @SerializedName("custom_shares")
    public CustomShare[] customShares;

    @SerializedName("share_ig_tag")
    public String shareIgTag;

    @SerializedName("show_ig_share_dialog")
    public boolean showIgShareDialog;

    @SerializedName("with_original_template_style")
    public boolean withOriginalTemplateStyle;

    @SerializedName("admob_share_video_id")
    public String adMobShareVideoId;

    @SerializedName("photo_chooser_items")
    public PhotoChooserItem[] photoChooserItems;

    @SerializedName("photo_chooser_show_celeb_caption")
    public boolean photoChooserShowCelebCaption;

    @SerializedName("postprocessing")
    public Postprocessing postprocessing;

    @SerializedName("postprocessing_facedetect_original_photo")
    public boolean postprocessingFacedetectOriginalPhoto;

    /** Result width asked for GIF results; zero or less means the caller's default. */
    @SerializedName("processing_result_size_gif")
    public int processingResultSizeGif;

    @SerializedName("feed_default_url")
    public String feedDefaultUrl;

    @SerializedName("feed_recent_exist")
    public boolean feedRecentExist;

    @SerializedName("show_tags_in_feeds")
    public boolean showTagsInFeeds;

    @SerializedName("feed_top_banner_url")
    public String feedTopBannerUrl;

    @SerializedName("feed_top_banner_link")
    public LinkModel feedTopBannerLink;

    @SerializedName("dump_user_photos")
    public DumpUserPhotos dumpUserPhotos;

    @SerializedName("neuro_portrait")
    public NeuroPortrait neuroPortrait;

    /**
     * Written only by get(). It is volatile so that a thread reading it without the lock sees a
     * fully built Settings.
     */
    public static volatile Settings sSettings;

    // The on-launch banner is shown at most once per app session (from one ON_START to the next).
    public static volatile boolean sOnLaunchShownInSession;

    /**
     * Loads the settings on the first call; a missing or broken config gives the defaults.
     */
    public static Settings get(Context context) {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read and returns the same object it tested.
        Settings settings = sSettings;
        if (settings == null) {
            synchronized (Settings.class) {
                // Checked again under the lock because another thread may have finished loading
                // while this one waited.
                settings = sSettings;
                if (settings == null) {
                    try {
                        // Any failure while opening or parsing the asset is caught and logged
                        // below, so get() does not throw for a bad config.
                        Config config = Config.fromAssets(context.getApplicationContext());
                        settings = config != null ? config.settings : null;
                    } catch (Throwable t) {
                        Log.e(TAG, "Can't read " + Config.ASSETS_FILE_NAME, t);
                    }
                    // Both a failed read and a config without a settings object end here. After
                    // the first call sSettings is never null, and a broken config is not read
                    // again in this process.
                    if (settings == null) {
                        settings = new Settings();
                    }
                    sSettings = settings;
                }
            }
        }
        return settings;
    }

    /**
     * Reads the config off the main thread so the first screen finds it in memory.
     */
    public static void preloadAsync(Context context) {
        // Only the application context goes into the background task, so a passed-in activity is
        // not kept alive by it.
        final Context appContext = context.getApplicationContext();
        Utils.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                get(appContext);
            }
        });
    }

    public static SharedPreferences getPrefs(Context context) {
        // The file is named after TAG and holds on_launch_shown_at, the last time the on-launch
        // banner was shown.
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    // On-launch web banner

    public static void resetOnLaunchWebProBannerSession() {
        // Clears only the in-memory flag; the stored show time still enforces the interval.
        sOnLaunchShownInSession = false;
    }

    public static boolean isOnLaunchActive(Context context) {
        return get(context).onLaunchBannerActive;
    }

    /**
     * NO when the banner is off, belongs to the other (delayed or immediate) check, or was shown
     * in this session or within the interval.
     */
    public static ShowOnLaunchReason isOnLaunchWebProBanner(Context context, boolean delayed) {
        Settings settings = get(context);
        // The caller's delayed flag must equal the config's. With onLaunchBannerDelayed true, only
        // the delayed check can return a reason; otherwise only the immediate one can.
        if (!settings.onLaunchBannerActive || settings.onLaunchBannerDelayed != delayed
                || sOnLaunchShownInSession) {
            return ShowOnLaunchReason.NO;
        }
        // 0 means no show has been recorded yet, that is, setOnLaunchWebProBannerShowed has never
        // run, so the check reports FIRST_LAUNCH.
        long shownAt = getPrefs(context).getLong("on_launch_shown_at", 0L);
        if (shownAt <= 0L) {
            return ShowOnLaunchReason.FIRST_LAUNCH;
        }
        long now = System.currentTimeMillis();
        // A show time in the future means the clock was moved back.
        if (shownAt > now || now - shownAt >= settings.onLaunchBannerIntervalSeconds * 1000L) {
            // Example: with an interval of 3600 s and a show at t ms, NEW_SESSION is returned from
            // t + 3600000 ms onward. An interval of 0 allows the banner once in every session.
            return ShowOnLaunchReason.NEW_SESSION;
        }
        return ShowOnLaunchReason.NO;
    }

    public static void setOnLaunchWebProBannerShowed(Context context) {
        sOnLaunchShownInSession = true;
        // The session flag is set at once, so later checks in this session return NO even before
        // apply() finishes writing the time to disk in the background.
        getPrefs(context).edit().putLong("on_launch_shown_at", System.currentTimeMillis()).apply();
    }

    // Web pro banner

    public static boolean isWebProBanner(Context context) {
        return get(context).webProBanner;
    }

    /**
     * The banner server: the "banner" key of the "server_urls" preferences, else the config's
     * base url, else the banner_url resource.
     */
    public static String getWebProBannerBaseUrl(Context context) {
        // A non-empty stored override wins over the config. Empty strings count as missing at each
        // step, so an empty base URL in the config falls through to the banner_url resource.
        String url = context.getSharedPreferences("server_urls", Context.MODE_PRIVATE).getString("banner", null);
        if (TextUtils.isEmpty(url)) {
            url = get(context).webProBannerBaseUrl;
        }
        return TextUtils.isEmpty(url) ? context.getString(R.string.banner_url) : url;
    }

    public static int getWebProBannerRequestTimeout(Context context) {
        return get(context).webProBannerRequestTimeout;
    }

    public static String[] getPlacementsPreloadOrder(Context context) {
        return get(context).placementsPreloadOrder;
    }

    public static Map<String, String> getPlacementsInstalledParams(Context context, String placement) {
        Map<String, Map<String, String>> params = get(context).placementsInstalledParams;
        // Null when the config has no map, when the placement is null, or when that placement has
        // no entry.
        return params == null || placement == null ? null : params.get(placement);
    }

    public static boolean isGoProInAppEnable(Context context) {
        return get(context).goProInAppEnable;
    }

    public static boolean isShowPostdownloadGoProBanner(Context context) {
        return get(context).showPostdownloadGoProBanner;
    }

    // Screens

    public static int getDefaultTab(Context context) {
        return get(context).defaultTab;
    }

    public static boolean isShowNewProfile(Context context) {
        return get(context).showNewProfile;
    }

    public static boolean needHandleBackOnRootScreen(Context context) {
        return get(context).handleBackOnRootScreen;
    }

    public static boolean isShowSendLogsToSupportDialog(Context context) {
        return get(context).showSendLogsToSupportDialog;
    }

    // Constructor

    public static int getConstructorMaxStepsCount(Context context) {
        return get(context).constructorMaxStepsCount;
    }

    public static boolean isShowConstructorOnResult(Context context, boolean isCombo) {
        Settings settings = get(context);
        // Combo results read their own flag, and neither flag falls back to the other.
        return isCombo ? settings.showConstructorOnResultCombo : settings.showConstructorOnResult;
    }

    public static boolean isShowConstructorNewUiFeed(Context context) {
        return get(context).showConstructorNewUiFeed;
    }

    public static boolean isShowConstructorNewUiProfile(Context context) {
        return get(context).showConstructorNewUiProfile;
    }

    // Share

    /**
     * The first custom share that fits the processed steps and the detected celebrity, or null.
     */
    public static CustomShare getCustomShare(Context context, List<CompositionStep> steps, ImageSearchAPI.Celebrity celebrity) {
        // Entries are tried in config order, so when several match, the earliest one wins; null
        // entries are skipped.
        CustomShare[] customShares = get(context).customShares;
        if (customShares == null) {
            return null;
        }
        for (CustomShare customShare : customShares) {
            if (customShare != null && customShare.matches(steps, celebrity)) {
                return customShare;
            }
        }
        return null;
    }

    public static String getShareIgTag(Context context) {
        return get(context).shareIgTag;
    }

    public static boolean isShowIgShareDialog(Context context) {
        return get(context).showIgShareDialog;
    }

    // Photo chooser

    public static boolean withOriginalTemplateStyle(Context context) {
        return get(context).withOriginalTemplateStyle;
    }

    public static String getAdMobShareVideoId(Context context) {
        return get(context).adMobShareVideoId;
    }

    public static boolean isPhotoChooserShowCelebCaption(Context context) {
        return get(context).photoChooserShowCelebCaption;
    }

    /**
     * True when a camera photo chooser item lists the template's legacy id.
     */
    public static boolean isCameraPhotoChooser(Context context, TemplateModel template) {
        PhotoChooserItem[] items = get(context).photoChooserItems;
        // A template without a legacy id can't be listed by an item, so it never gets the camera
        // chooser.
        if (template == null || items == null || TextUtils.isEmpty(template.legacyId)) {
            return false;
        }
        for (PhotoChooserItem item : items) {
            if (item != null && item.camera && item.templates != null
                    && Arrays.asList(item.templates).contains(template.legacyId)) {
                return true;
            }
        }
        return false;
    }

    public static PhotoChooserItem getPhotoChooserItem(Context context, String id) {
        PhotoChooserItem[] items = get(context).photoChooserItems;
        if (items != null) {
            for (PhotoChooserItem item : items) {
                // TextUtils.equals treats two nulls as equal, so a null id matches the first item
                // whose id is also null.
                if (item != null && TextUtils.equals(id, item.id)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static PhotoChooserItem.NeuroCameraTutorial[] getNeuroCameraTutorial(Context context) {
        PhotoChooserItem item = getPhotoChooserItem(context, NEURO_PORTRAIT_ITEM_ID);
        return item != null ? item.tutorial : null;
    }

    public static Uri getNeuroPortraitCameraOverlay(Context context) {
        PhotoChooserItem item = getPhotoChooserItem(context, NEURO_PORTRAIT_ITEM_ID);
        // An empty overlay string gives null rather than an empty Uri.
        return item == null || TextUtils.isEmpty(item.cameraOverlay) ? null : Uri.parse(item.cameraOverlay);
    }

    // Neuro portrait

    public static boolean isValidNeuroPortrait(Context context) {
        NeuroPortrait neuroPortrait = get(context).neuroPortrait;
        // True as soon as the styles array has at least one slot; the entries themselves are not
        // checked for null here.
        return neuroPortrait != null && neuroPortrait.styles != null && neuroPortrait.styles.length > 0;
    }

    public static NeuroPortrait.Style getNeuroPortraitStyle(Context context, int id) {
        NeuroPortrait neuroPortrait = get(context).neuroPortrait;
        if (neuroPortrait != null && neuroPortrait.styles != null) {
            for (NeuroPortrait.Style style : neuroPortrait.styles) {
                if (style != null && style.id == id) {
                    return style;
                }
            }
        }
        return null;
    }

    // Processing and postprocessing

    public static boolean isPostprocessingFacedetectOriginalPhoto(Context context) {
        return get(context).postprocessingFacedetectOriginalPhoto;
    }

    public static int getProcessingResultSizeGif(Context context, int defaultSize) {
        int size = get(context).processingResultSizeGif;
        // Example: a configured 480 is returned as is, while 0 (the value of an absent key) or any
        // negative value gives defaultSize.
        return size > 0 ? size : defaultSize;
    }

    /**
     * The tabs of the kind that hold effects for the source: mode is the number of source photos
     * (it picks the tab's props), faceFlags has bit 1 for a V4 face and bit 2 for a V3 face. Null
     * when no tab is left. sourceParams does not change the tab set.
     */
    public static PostprocessingTab[] getPostprocessingTabs(Context context, Postprocessing.Kind kind, int mode, int faceFlags, boolean sourceParams) {
        Postprocessing postprocessing = get(context).postprocessing;
        PostprocessingTab[] tabs = postprocessing == null || kind == null ? null : postprocessing.getTabs(kind);
        if (tabs == null) {
            return null;
        }
        List<PostprocessingTab> result = new ArrayList<>(tabs.length);
        for (PostprocessingTab tab : tabs) {
            // A tab stays only if it has a legacy id and at least one usable effect. Example:
            // props with noFacesCount 0, v3FacesCount 5 and v4FacesCount 0 give a count of 0 for
            // faceFlags 1 (V4 face only), so the tab is dropped; for faceFlags 2 the count is 5
            // and the tab stays.
            if (tab != null && !TextUtils.isEmpty(tab.legacyId)
                    && PostprocessingTab.getEffectListProps(tab, mode).getCount(faceFlags) > 0) {
                result.add(tab);
            }
        }
        // An empty result becomes null, so callers test a single case for no tabs. Otherwise the
        // config order of the kept tabs is preserved.
        return result.isEmpty() ? null : result.toArray(new PostprocessingTab[0]);
    }

    // Feeds

    public static String getFeedDefaultUrl(Context context) {
        return get(context).feedDefaultUrl;
    }

    public static boolean isFeedRecentExist(Context context) {
        return get(context).feedRecentExist;
    }

    public static boolean isShowTagsInFeeds(Context context) {
        return get(context).showTagsInFeeds;
    }

    public static String getFeedTopBannerUrl(Context context) {
        return get(context).feedTopBannerUrl;
    }

    public static LinkModel getFeedTopBannerLinkModel(Context context) {
        Settings settings = get(context);
        // The link counts only when a banner image URL is set as well, so isShowFeedTopBanner
        // needs both fields.
        return TextUtils.isEmpty(settings.feedTopBannerUrl) ? null : settings.feedTopBannerLink;
    }

    public static boolean isShowFeedTopBanner(Context context) {
        return getFeedTopBannerLinkModel(context) != null;
    }

    // User photos

    public static boolean isShowRemoveUserPhotos(Context context) {
        DumpUserPhotos dumpUserPhotos = get(context).dumpUserPhotos;
        return dumpUserPhotos != null && dumpUserPhotos.showRemove;
    }

    public static DumpUserPhotos.RemoveCustomTexts getRemoveUserPhotosCustomTexts(Context context) {
        DumpUserPhotos dumpUserPhotos = get(context).dumpUserPhotos;
        // The entry for the device locale is picked with the same fallback chain as localized
        // strings. It may be null, and isValid is not checked here, so callers may want fromRes as
        // a complete set.
        return dumpUserPhotos == null ? null
                : LocalizedString.getLocalizedValue(context, dumpUserPhotos.removeCustomTexts);
    }

    /**
     * Share settings for some templates (by legacy id) or for results with a detected celebrity.
     * An entry with neither condition fits every result.
     */
    public static class CustomShare {
        @SerializedName("templates")
        public String[] templates;

        @SerializedName("celebrity")
        public boolean celebrity;

        @SerializedName("no_watermark")
        public boolean noWatermark;

        @SerializedName("save_on_share")
        public boolean saveOnShare;

        @SerializedName("ig_promote")
        public boolean igPromote;

        /** May hold a %s for the celebrity name. */
        @SerializedName("ig_tag")
        public String igTag;

        @SerializedName("ig_tag_title")
        public LocalizedString igTagTitle;

        @SerializedName("ig_tag_message")
        public LocalizedString igTagMessage;

        @SerializedName("share_alert")
        public Alert shareAlert;

        public boolean isNoWatermark() {
            return noWatermark;
        }

        public boolean isSaveOnShare() {
            return saveOnShare;
        }

        /**
         * Instagram is promoted only when it is installed.
         */
        public boolean isIgPromote(Context context) {
            // The flag alone is not enough; whether Instagram is installed is looked up on each
            // call.
            return igPromote && Utils.isAppInstalled(INSTAGRAM_PACKAGE, context);
        }

        public boolean matches(List<CompositionStep> steps, ImageSearchAPI.Celebrity celebrity) {
            // An entry that requires a celebrity is rejected when none was detected, before its
            // templates are looked at. An entry with celebrity true and no templates fits every
            // result that has a celebrity.
            if (this.celebrity && celebrity == null) {
                return false;
            }
            if (templates == null || templates.length == 0) {
                return true;
            }
            // Example: templates ["a","b"] match steps with legacy ids ["c","b"] through the
            // second step. Null steps and steps with null ids are skipped, and a null step list
            // never matches when templates are given.
            if (steps != null) {
                List<String> ids = Arrays.asList(templates);
                for (CompositionStep step : steps) {
                    if (step != null && step.legacyId != null && ids.contains(step.legacyId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The custom share's Instagram tag, with the celebrity name (spaces dropped) put in for
         * %s. Null without a custom share.
         */
        public static String getShareIgTag(CustomShare customShare, ImageSearchAPI.Celebrity celebrity) {
            if (customShare == null || TextUtils.isEmpty(customShare.igTag)) {
                return null;
            }
            String tag = customShare.igTag;
            // Only a tag that contains %s goes through String.format, so any other tag is returned
            // untouched. Example: "#%sArt" with the name "Ab Cd" gives "#AbCdArt", and with no
            // celebrity name it gives "#Art".
            if (tag.contains("%s")) {
                String name = celebrity != null ? ImageSearchAPI.Celebrity.getValue(celebrity) : null;
                tag = String.format(Locale.US, tag, name == null ? "" : name.replace(" ", ""));
            }
            return tag;
        }
    }

    public static class DumpUserPhotos {
        @SerializedName("show_remove")
        public boolean showRemove;

        /** Keyed by language, as a LocalizedString is. */
        @SerializedName("remove_custom_texts")
        public Map<String, RemoveCustomTexts> removeCustomTexts;

        public static class RemoveCustomTexts {
            @SerializedName("drawer_title")
            public String drawerTitle;

            @SerializedName("title")
            public String title;

            @SerializedName("body1")
            public String body1;

            @SerializedName("button_ok")
            public String buttonOk;

            @SerializedName("button_cancel")
            public String buttonCancel;

            /**
             * All five texts must be non-empty. fromRes fills all five from string resources.
             */
            public boolean isValid() {
                return !TextUtils.isEmpty(drawerTitle) && !TextUtils.isEmpty(title)
                        && !TextUtils.isEmpty(body1) && !TextUtils.isEmpty(buttonOk)
                        && !TextUtils.isEmpty(buttonCancel);
            }

            public static RemoveCustomTexts fromRes(Context context) {
                RemoveCustomTexts texts = new RemoveCustomTexts();
                texts.drawerTitle = context.getString(R.string.drawer_remove_user_photos);
                texts.title = context.getString(R.string.remove_user_photos_title);
                texts.body1 = context.getString(R.string.remove_user_photos_body);
                texts.buttonOk = context.getString(R.string.remove_user_photos_ok);
                texts.buttonCancel = context.getString(R.string.remove_user_photos_cancel);
                return texts;
            }
        }
    }

    /**
     * A photo chooser entry: a camera chooser for some templates (by legacy id), with its overlay
     * image and the tutorial shown over the camera.
     */
    public static class PhotoChooserItem {
        @SerializedName("id")
        public String id;

        @SerializedName("camera")
        public boolean camera;

        @SerializedName("templates")
        public String[] templates;

        @SerializedName("camera_overlay")
        public String cameraOverlay;

        @SerializedName("tutorial")
        public NeuroCameraTutorial[] tutorial;

        public static class NeuroCameraTutorial {
            @SerializedName("text")
            public LocalizedString text;

            @SerializedName("text_left")
            public LocalizedString textLeft;

            @SerializedName("text_right")
            public LocalizedString textRight;

            @SerializedName("image_left_url")
            public String imageLeftUrl;

            @SerializedName("image_right_url")
            public String imageRightUrl;

            @SerializedName("duration_sec")
            public float durationSec;
        }
    }

    public static class NeuroPortrait {
        @SerializedName("styles")
        public Style[] styles;

        /**
         * A neuro portrait style; one with a combo runs that combo over the first result.
         */
        public static class Style {
            @SerializedName("id")
            public int id;

            @SerializedName("combo")
            public CompositionAPI.Doc mCombo;

            /** The layouts a portrait of this style can be put into. */
            @SerializedName("layouts")
            public com.norvenia.photolab.models.neuroport.NeuroLayout[] layouts;
        }
    }
}
