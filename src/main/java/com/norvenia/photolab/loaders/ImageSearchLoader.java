package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.ImageSearchAPI;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Web image search for one tab and query. With forceLoad set, a load fetches the next page and
 * appends it to the results so far; otherwise it starts over with the current query.
 */
public class ImageSearchLoader extends RetrofitLoader<ImageSearchAPI.SearchResult, ImageSearchAPI> {

    /**
     * Rows per page.
     */
    public static final int PAGE_ROWS = 10;

    public final String tab;
    public final int columnCount;
    public volatile String query;
    /**
     * Set for a next-page load, cleared for a new search.
     */
    public volatile boolean forceLoad;
    /**
     * Set once the server answers 429; no more pages are asked for then.
     */
    public volatile boolean rateLimited;

    public ImageSearchLoader(Context context, ImageSearchAPI api, String tab, String query, int columnCount) {
        super(context, api, null);
        this.tab = tab;
        this.query = query;
        this.columnCount = Math.max(1, columnCount);
    }

    @Override
    public ImageSearchAPI.SearchResult loadData(ImageSearchAPI api) throws Exception {
        if (!forceLoad) {
            rateLimited = false;
        }
        ImageSearchAPI.SearchResult previous = forceLoad ? getLastData() : null;
        int offset = previous == null || previous.value == null ? 0 : previous.value.size();

        Response<ImageSearchAPI.SearchResult> response =
                api.search(tab, query, offset, columnCount * PAGE_ROWS).execute();
        if (response.code() == 429) {
            rateLimited = true;
        }
        ImageSearchAPI.SearchResult result = checkResponse(response);

        if (previous != null && previous.value != null) {
            List<ImageSearchAPI.SearchItem> all = new ArrayList<>(previous.value);
            if (result.value != null) {
                all.addAll(result.value);
            }
            result.value = all;
        }
        return result;
    }
}
