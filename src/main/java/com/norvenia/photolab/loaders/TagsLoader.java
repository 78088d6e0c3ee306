/*
 * Fetches the tag list from the composition API on each load, with no notify uri; a non-success
 * response or an empty body becomes an error result via checkResponse.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.CompositionAPI;

import java.util.List;

/**
 * The popular tags shown above the feeds.
 */
public class TagsLoader extends RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> {

    public TagsLoader(Context context, CompositionAPI api) {
        super(context, api, null);
    }

    @Override
    public List<CompositionAPI.Tag> loadData(CompositionAPI api) throws Exception {
        return checkResponse(api.tags().execute());
    }
}
