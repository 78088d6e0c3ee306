package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.exceptions.HighLoadServerResponse;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Loads one feed page by page. A plain load starts from the first page; with gettingMore set the
 * next page is appended to loadedItems. A change notified under FEED_URI (refresh) reloads every
 * open feed.
 */
public class FeedLoader extends RetrofitLoader<List<TypedContent>, CompositionAPI> {

    public static final Uri FEED_URI = Utils.buildContentUri("d");

    /**
     * Set while the server answers that it is under high load, cleared by the next successful
     * request.
     */
    private static volatile boolean sHighLoad;

    public final FeedFragment.FeedType feedType;
    public final int uid;
    public final int categoryId;
    public final String source;
    public final String hashtag;
    public final long legacyId;
    public final FeedFragment.FeedMode feedMode;

    public final List<TypedContent> loadedItems = Collections.synchronizedList(new ArrayList<TypedContent>());
    public volatile boolean gettingMore;
    public volatile boolean allLoaded;
    /**
     * The owner of a reposts feed, as the server names it.
     */
    public volatile CompositionAPI.User user;
    /**
     * The type a SERVER feed turned out to be; the feed's own type otherwise.
     */
    public volatile FeedFragment.FeedType serverFeedType;

    public FeedLoader(Context context, CompositionAPI api, FeedFragment.FeedType feedType, int uid, int categoryId,
                      String source, String hashtag, long legacyId, FeedFragment.FeedMode feedMode) {
        super(context, api, FEED_URI);
        this.feedType = feedType;
        this.uid = uid;
        this.categoryId = categoryId;
        this.source = source;
        this.hashtag = hashtag;
        this.legacyId = legacyId;
        this.feedMode = feedMode;
        this.serverFeedType = feedType == FeedFragment.FeedType.SERVER
                ? CompositionFragment.DEFAULT_FEED_TYPE : feedType;
    }

    @Override
    public List<TypedContent> loadData(CompositionAPI api) throws Exception {
        boolean more = gettingMore;
        gettingMore = false;
        int offset = more ? loadedItems.size() : 0;

        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(offset));
        if (uid > 0) params.put("uid", Integer.toString(uid));
        if (categoryId > 0) params.put("category", Integer.toString(categoryId));
        if (!UtilsCommon.isEmpty(source)) params.put("source", source);
        if (!UtilsCommon.isEmpty(hashtag)) params.put("tag", hashtag);
        if (legacyId != -1) params.put("legacy_id", Long.toString(legacyId));
        if (feedMode != null) params.put("mode", feedMode.name().toLowerCase());

        Response<CompositionAPI.Feed> response = api.feed(feedType.toString(), params).execute();
        if (response.code() == 503) {
            sHighLoad = true;
            throw new HighLoadServerResponse(response);
        }
        CompositionAPI.Feed feed = checkResponse(response);
        onRequestSuccess(getContext());

        if (feed.user != null) {
            user = feed.user;
        }
        if (feedType == FeedFragment.FeedType.SERVER && feed.type != null) {
            for (FeedFragment.FeedType type : FeedFragment.FeedType.values()) {
                if (type != FeedFragment.FeedType.SERVER && type.toString().equals(feed.type)) {
                    serverFeedType = type;
                    break;
                }
            }
        }

        List<DocModel> docs = feed.docs == null ? new ArrayList<DocModel>() : feed.docs;
        prepareTemplates(new DbHelper(getContext()), new HashMap<Integer, TemplateModel>(), docs);
        List<TypedContent> page = DocModel.docListToModels(docs);

        synchronized (loadedItems) {
            if (!more) {
                loadedItems.clear();
            }
            loadedItems.addAll(page);
            allLoaded = page.isEmpty();
            return new ArrayList<>(loadedItems);
        }
    }

    /**
     * Stores the templates that came with the documents, so their compositions can be built from
     * the database. templates collects the ones already stored, by id, so each is written once.
     */
    public static void prepareTemplates(DbHelper dbHelper, HashMap<Integer, TemplateModel> templates, List<DocModel> docs) {
        for (DocModel docModel : docs) {
            CompositionAPI.Doc doc = docModel.doc;
            if (doc == null || doc.templates == null) continue;
            List<Integer> ids = new ArrayList<>(doc.templates.size());
            for (TemplateModel template : doc.templates) {
                if (template == null) continue;
                int id = (int) template.id;
                ids.add(id);
                if (!templates.containsKey(id)) {
                    dbHelper.saveTemplate(template);
                    templates.put(id, template);
                }
            }
            if (doc.templateIds == null) {
                doc.templateIds = ids;
            }
        }
    }

    /**
     * A composition request went through: a high-load state is over, so open feeds reload.
     */
    public static void onRequestSuccess(Context context) {
        if (sHighLoad) {
            sHighLoad = false;
            refresh(context);
        }
    }

    /**
     * Reloads every open feed from its first page.
     */
    public static void refresh(Context context) {
        context.getContentResolver().notifyChange(FEED_URI, null);
    }

    /**
     * The signed-in user changed: what the feeds show for "me" is stale, so they all reload.
     */
    public static void invalidate(Context context) {
        refresh(context);
    }
}
