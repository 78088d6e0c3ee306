/*
 * Fills an autocomplete list with hashtags from the server whose term starts with the typed query.
 * The first onQuery starts a single fetch; the tag list is kept once it arrives, and publish
 * refilters it on every query and on the response. Each publish swaps the adapter's items and then
 * runs resultsListener.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hashtag suggestions for the autocomplete popup: the server's tags whose term starts with the
 * typed query, listed as "#term" rows. The tags are fetched once, on the first query.
 */
public class HashTagPresenter {
    public static final String TAG = UtilsCommon.getTag(HashTagPresenter.class);

    public final Context context;
    public final RecyclerView view;
    public final TagChipAdapter adapter;
    /**
     * Receives the tag of a clicked row; clicks are dropped while it is null.
     */
    public OnTagClickListener itemClickListener;
    /**
     * Told each time the suggestions changed.
     */
    public Runnable resultsListener;
    /**
     * Null until a successful response; after that it is never fetched again.
     */
    public List<CompositionAPI.Tag> allTags;
    /**
     * Keeps a second request from starting while one is running; it is cleared on both success and
     * failure.
     */
    public boolean loading;
    public String query = "";

    public HashTagPresenter(Context context) {
        this.context = context;
        this.adapter = new TagChipAdapter(context, true);
        this.view = new RecyclerView(context);
        view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        view.setAdapter(adapter);
        adapter.onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                // The null check also covers a row whose tag can't be found by the time the click
                // is handled.
                CompositionAPI.Tag tag = adapter.getItem(holder.getAdapterPosition());
                if (tag != null && itemClickListener != null) {
                    itemClickListener.onTagClick(tag);
                }
            }
        };
    }

    public View getView() {
        return view;
    }

    public boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }

    public void onQuery(String query) {
        // Null counts as empty, and the empty prefix matches every tag.
        this.query = query == null ? "" : query;
        if (allTags == null) {
            loadTags();
        }
        // Publishes at once, which before the tags arrive gives an empty list; the response
        // publishes again using the query current at that time.
        publish();
    }

    public void loadTags() {
        if (loading) {
            return;
        }
        loading = true;
        RestClient.getClient(context).tags().enqueue(new Callback<List<CompositionAPI.Tag>>() {
            @Override
            public void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response) {
                loading = false;
                // An unsuccessful response or empty body leaves allTags null, so the next query
                // fetches again.
                if (response.isSuccessful() && response.body() != null) {
                    allTags = response.body();
                    publish();
                }
            }

            @Override
            public void onFailure(Call<List<CompositionAPI.Tag>> call, Throwable t) {
                // A later query tries again.
                loading = false;
                Log.w(TAG, "tags", t);
            }
        });
    }

    public void publish() {
        List<CompositionAPI.Tag> matches = new ArrayList<>();
        if (allTags != null) {
            // Matching ignores case under Locale.US, so "Sun" matches "sunset". Tags or terms that
            // are null are skipped.
            String prefix = query.toLowerCase(Locale.US);
            for (CompositionAPI.Tag tag : allTags) {
                if (tag != null && tag.term != null && tag.term.toLowerCase(Locale.US).startsWith(prefix)) {
                    matches.add(tag);
                }
            }
        }
        // The count is read before the items are replaced, so the adapter can tell how many rows
        // were there before.
        int oldCount = adapter.getItemCount();
        adapter.items = matches;
        adapter.notifyDataChanged(oldCount);
        if (resultsListener != null) {
            resultsListener.run();
        }
    }

    public interface OnTagClickListener {
        void onTagClick(CompositionAPI.Tag tag);
    }
}
