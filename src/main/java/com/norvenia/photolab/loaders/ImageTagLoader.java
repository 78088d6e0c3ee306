/*
 * Fetches the suggested search tags of one web tab through the image search API. It passes no
 * notify uri, so only a start without a result or an explicit reload fetches again.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.ImageSearchAPI;

import java.util.List;

/**
 * The suggested search tags of one web tab.
 */
public class ImageTagLoader extends RetrofitLoader<List<ImageSearchAPI.Tag>, ImageSearchAPI> {

    public final String tab;

    public ImageTagLoader(Context context, ImageSearchAPI api, String tab) {
        super(context, api, null);
        this.tab = tab;
    }

    @Override
    public List<ImageSearchAPI.Tag> loadData(ImageSearchAPI api) throws Exception {
        // A failing status or an empty body throws from checkResponse, and the base loader turns
        // that into an error result.
        return checkResponse(api.tags(tab).execute());
    }
}
