/*
 * Hosts the main tabs and the app's deeplink entry. On a fresh start, onCreate adds
 * MainTabsFragment for the requested tab and shows the launch banner, or marks the banner stopped
 * at once. startDeeplink hands matching VIEW links to DeepLinksService, and the two event handlers
 * act only on answers for the latest deeplink session. The tags panel is inflated on the first
 * openTags, reused afterwards, refilled from the server on each open, and hidden by closeTags or
 * back.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.StartFromDeeplinkEvent;
import com.norvenia.photolab.events.WebDeeplinkErrorEvent;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher screen: the toolbar with the drawer button over the main tabs. On launch it shows
 * the web banner the settings ask for; work that must wait for it (pendingRunnable, tryRun) runs
 * once the banner is stopped.
 */
public class MainActivity extends ToolbarActivity {
    /**
     * An int extra that picks the starting tab; without it, Settings' default tab is used.
     */
    public static final String EXTRA_TAB = "tab";
    /**
     * The launch banner's request code; any result for it, including a cancel, counts as the
     * banner being stopped.
     */
    public static final int REQUEST_LAUNCH_BANNER = 46249;

    /**
     * Set by onWebBannerStopped and never cleared here; tryRun runs actions only once it is true.
     */
    public boolean mWebBannerStopped;
    public FeedFragment.FeedType mFeedType;
    /**
     * Holds at most one action, which onWebBannerStopped runs and clears.
     */
    public Runnable pendingRunnable;
    public boolean tagsButtonVisible;
    /**
     * Selects the analytics source reported for a tag tap: tags_more or tags_button.
     */
    public boolean tagsOpenedFromChip;
    public View tagsPanel;
    public TagChipAdapter allTagsAdapter;
    /**
     * The session of the latest deeplink; events carrying any other id are ignored.
     */
    public double deeplinkSessionId;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * createIntent with a tab, getStartIntent and createTabIntent all build the same intent.
     */
    public static Intent createIntent(Context context, int tab) {
        return getStartIntent(context, tab);
    }

    public static Intent getStartIntent(Context context, int tab) {
        return createIntent(context).putExtra(EXTRA_TAB, tab);
    }

    public static Intent createTabIntent(Context context, int id) {
        return getStartIntent(context, id);
    }

    /**
     * The MAIN action and LAUNCHER category make this intent match the one the launcher uses.
     */
    public static Intent createLaunchIntent(Context context) {
        return createIntent(context).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DrawerArrowDrawable arrow = new DrawerArrowDrawable(this);
        arrow.setColor(getIconTintColor());
        navigationButton.setImageDrawable(arrow);
        // The arrow drawable is handed to its click listener together with the activity.
        navigationButton.setOnClickListener(new DrawerArrowClickListener(this, arrow));
        navigationButton.setVisibility(android.view.View.VISIBLE);
        setToolbarTitle(getString(R.string.app_name), 0);

        // Only a fresh start adds the tabs, may show the banner and reads a deeplink; after
        // recreation the restored fragment stays and the banner counts as already stopped.
        if (savedInstanceState == null) {
            // commitNow adds the fragment synchronously, so it can be found by tag right
            // afterwards, as onNewIntent does.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, MainTabsFragment.newInstance(getTab(getIntent())), MainTabsFragment.TAG)
                    .commitNow();
            ShowOnLaunchReason reason = WebBannerActivity.getShowOnLaunchReason(this, false);
            // With a null or NO reason, no banner is shown and pending work is released at once.
            if (reason != null && reason != ShowOnLaunchReason.NO) {
                WebBannerActivity.startForResult(this, REQUEST_LAUNCH_BANNER, reason);
            } else {
                onWebBannerStopped();
            }
            startDeeplink(getIntent());
        } else {
            onWebBannerStopped();
        }
    }

    public int getTab(Intent intent) {
        return intent.getIntExtra(EXTRA_TAB, Settings.getDefaultTab(getApplicationContext()));
    }

    @Override
    public void showInitialTitle() {
        // The drawer button and the app name are set in onCreate.
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment tabs = getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
        // The tab changes only when the new intent names one and the tabs fragment is present.
        if (intent.hasExtra(EXTRA_TAB) && tabs instanceof MainTabsFragment) {
            ((MainTabsFragment) tabs).selectTab(getTab(intent));
        }
        startDeeplink(intent);
    }

    /**
     * Hands a link of the form creepyartist://TYPE/ID (TYPE a DeepLinksService.LinkType's name, in
     * any case) to DeepLinksService: tag/HASHTAG, comment/ID?parent_id=COMBO_ID and
     * webcombobuilder?url=...&image_url=...&payload=...&effects_only=true. A link of no known type
     * leaves the main screen as it is.
     */
    public void startDeeplink(Intent intent) {
        Uri uri = intent.getData();
        // Only VIEW intents that carry data count as links; any other intent returns without
        // effect.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) return;
        for (DeepLinksService.LinkType type : DeepLinksService.LinkType.values()) {
            // The host is compared with each type name ignoring case, so a host of TAG or tag both
            // match Tag.
            if (!type.name().equalsIgnoreCase(uri.getHost())) continue;
            int id = 0;
            int parentId = -1;
            try {
                // For example, comment/42?parent_id=7 gives id 42 and parent 7. A missing
                // parent_id makes parseInt throw and leaves the parent at -1, and a non-numeric
                // last segment such as a hashtag leaves id 0 and parent -1.
                id = Integer.parseInt(uri.getLastPathSegment());
                parentId = Integer.parseInt(uri.getQueryParameter("parent_id"));
            } catch (NumberFormatException ignored) {
            }
            // A new session id for each link lets the handlers match the service's later events to
            // this link.
            deeplinkSessionId = BaseEvent.newSessionId();
            // Only a Tag link passes its last path segment as the hashtag argument.
            Intent service = DeepLinksService.buildIntent(this, uri, type, id, parentId, null, null, null, null, true,
                    deeplinkSessionId, type == DeepLinksService.LinkType.Tag ? uri.getLastPathSegment() : null,
                    AnalyticsEvent.DeeplinkType.OTHER, null);
            // Query values missing from the link come through as null, and effects_only defaults
            // to false.
            service.putExtra("deeplink_data", new WebComboBuilderUtils.Data(uri.getQueryParameter("url"),
                    uri.getQueryParameter("image_url"), uri.getQueryParameter("payload"),
                    uri.getBooleanQueryParameter("effects_only", false)));
            startService(service);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(StartFromDeeplinkEvent event) {
        // Starts the prepared activity stack only for this screen's latest link.
        if (event.sessionId == deeplinkSessionId) {
            event.taskStackBuilder.startActivities();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(WebDeeplinkErrorEvent event) {
        if (event.sessionId == deeplinkSessionId) {
            // Only a failure of this screen's latest link shows the toast.
            Utils.showToast(this, R.string.error_io_could_not_open_photo, ToastType.ERROR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called for any result code, so leaving the banner with back also releases pending work.
        if (requestCode == REQUEST_LAUNCH_BANNER) {
            onWebBannerStopped();
        }
    }

    public void onWebBannerStopped() {
        mWebBannerStopped = true;
        // The field is cleared before the action runs, so the action runs only once.
        Runnable runnable = pendingRunnable;
        pendingRunnable = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Runs the action now if the launch banner is out of the way; false means it must wait.
     */
    public boolean tryRun(Runnable runnable) {
        // Before the banner is stopped, or after the activity is destroyed, nothing runs and the
        // caller gets false.
        if (!mWebBannerStopped || UtilsCommon.isDestroyed(this)) {
            return false;
        }
        runnable.run();
        return true;
    }

    /**
     * The toolbar's tags button, which opens the list of all tags.
     */
    public void setTagsButtonVisible(boolean visible) {
        // The choice is remembered even when the menu does not exist yet.
        tagsButtonVisible = visible;
        Menu menu = getMenu();
        if (menu == null) return;
        MenuItem item = menu.findItem(R.id.menu_tags);
        // The item is created only the first time it must be shown; hiding it never creates it.
        if (item == null && visible) {
            item = menu.add(Menu.NONE, R.id.menu_tags, Menu.NONE, R.string.tags_title);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(menuItem -> {
                openTags(true, false);
                return true;
            });
        }
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Shows all tags over the feed, as chips; a tap opens the tag's feed and back closes the list.
     * fromChip tells whether the feed's "More" chip opened it (else the toolbar button).
     */
    public void openTags(boolean animate, boolean fromChip) {
        if (UtilsCommon.isDestroyed(this)) return;
        tagsOpenedFromChip = fromChip;
        // The first call inflates the panel into main_content_parent and sets up its adapter;
        // later calls reuse both.
        if (tagsPanel == null) {
            ViewGroup parent = findViewById(R.id.main_content_parent);
            tagsPanel = getLayoutInflater().inflate(R.layout.tags_panel, parent, false);
            parent.addView(tagsPanel);
            RecyclerView list = tagsPanel.findViewById(R.id.all_tags_list);
            list.setLayoutManager(new FlexboxLayoutManager(this));
            allTagsAdapter = new TagChipAdapter(this, true);
            // A tap logs the tag with its position and source, closes the panel, and then opens
            // the tag's feed.
            allTagsAdapter.onItemClickListener = (holder, view) -> {
                int position = holder.getAdapterPosition();
                CompositionAPI.Tag tag = allTagsAdapter.getItem(position);
                if (UtilsCommon.isDestroyed(this) || tag == null) return;
                AnalyticsEvent.tagClick(this, tag, false, tagsOpenedFromChip ? "tags_more" : "tags_button", position);
                closeTags();
                startActivity(CompositionTagActivity.createLaunchIntent(this, tag.term));
            };
            list.setAdapter(allTagsAdapter);
        }
        tagsPanel.setVisibility(View.VISIBLE);
        // Without animation the panel appears at full opacity at once; with it, the panel fades in
        // from 0 over 200 ms.
        tagsPanel.setAlpha(animate ? 0f : 1f);
        if (animate) {
            tagsPanel.animate().alpha(1f).setDuration(200L);
        }
        // Back hides a visible panel and is consumed; otherwise the listener returns false.
        setOnBackPressedListener(fromBack -> {
            if (tagsPanel == null || tagsPanel.getVisibility() != View.VISIBLE) return false;
            closeTags();
            return true;
        });
        // Tags are requested again on every open.
        loadAllTags();
    }

    public void closeTags() {
        if (tagsPanel != null) {
            // The fade is canceled first so a running animation stops before the panel is hidden.
            tagsPanel.animate().cancel();
            tagsPanel.setVisibility(View.GONE);
        }
        // Removes the back handler that openTags installed.
        setOnBackPressedListener(null);
    }

    public void loadAllTags() {
        RestClient.getClient(this).tags().enqueue(new Callback<List<CompositionAPI.Tag>>() {
            @Override
            public void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response) {
                // Answers that arrive after the activity is destroyed, or while there is no
                // adapter, are dropped.
                if (UtilsCommon.isDestroyed(MainActivity.this) || allTagsAdapter == null) return;
                // The body is applied only when handleResponseError returns true.
                if (ErrorHandler.handleResponseError(MainActivity.this, response)) {
                    // The old count is passed so the adapter can report the change from its
                    // previous size.
                    int oldCount = allTagsAdapter.getItemCount();
                    allTagsAdapter.items = response.body();
                    allTagsAdapter.notifyDataChanged(oldCount);
                }
            }

            @Override
            public void onFailure(Call<List<CompositionAPI.Tag>> call, Throwable t) {
                if (UtilsCommon.isDestroyed(MainActivity.this)) return;
                // Network failures show an error, and the list keeps its previous items.
                ErrorHandler.showError(MainActivity.this, t);
            }
        });
    }

    @Override
    public int getBaseContentLayout() {
        return R.layout.activity_main_content;
    }

    @Override
    public int getCheckedMenuId() {
        return R.id.home;
    }
}
