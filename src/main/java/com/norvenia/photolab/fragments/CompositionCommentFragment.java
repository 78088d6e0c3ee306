/*
 * Shows a composition's comments in a vertical list. The composition comes from the arguments, and
 * the loader started in onViewCreated calls back onSuccess or onError. Each success replaces the
 * comments list that the adapter reads by position. The list scrolls to the newest comment only
 * when the comments are loaded and the host has called onLayoutPrepared. Both paths call
 * scrollToLast, so these two can happen in either order.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.CommentsLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a composition, oldest first, loaded by CommentsLoader.
 */
public class CompositionCommentFragment extends ToolbarFragment implements RetrofitLoader.Callback<CompositionAPI.CommentFeed> {
    public static final String TAG = UtilsCommon.getTag(CompositionCommentFragment.class);
    /**
     * Identifies the comments loader within this fragment's LoaderManager.
     */
    public static final int LOADER_ID = 7201;

    public CompositionModel composition;
    /**
     * The adapter reads this list by position, and onSuccess replaces its whole content. The count
     * and the rows therefore always match after notifyDataSetChanged.
     */
    public final List<CompositionAPI.Comment> comments = new ArrayList<>();
    public RecyclerView recyclerView;
    public RecyclerView.Adapter<CommentHolder> adapter;
    /**
     * Set by onLayoutPrepared. Until then scrollToLast does nothing, even when comments are
     * already loaded.
     */
    public boolean layoutPrepared;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the loader starts because createLoader uses composition.id and
        // composition.amountComments.
        composition = requireArguments().getParcelable(TemplateModel.EXTRA);
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<CommentHolder>() {
            @Override
            public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new CommentHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.comment_item, parent, false));
            }

            @Override
            public void onBindViewHolder(CommentHolder holder, int position) {
                holder.text.setText(comments.get(position).text);
            }

            @Override
            public int getItemCount() {
                return comments.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // Passes this fragment as the callback: createLoader builds the CommentsLoader, and the
        // results come back to onSuccess or onError.
        RetrofitLoader.initLoader(LoaderManager.getInstance(this), LOADER_ID, this);
    }

    /**
     * The host's layout is final: the newest comment is brought into view.
     */
    public void onLayoutPrepared() {
        layoutPrepared = true;
        scrollToLast();
    }

    public void scrollToLast() {
        // With 5 comments the list scrolls to position 4. An empty list is skipped because it
        // would give position -1.
        if (layoutPrepared && recyclerView != null && !comments.isEmpty()) {
            recyclerView.scrollToPosition(comments.size() - 1);
        }
    }

    @Override
    public RetrofitLoader<CompositionAPI.CommentFeed, ?> createLoader() {
        Context context = requireContext();
        //noinspection unchecked
        return new CommentsLoader(context, RestClient.getClient(context), composition.id, composition.amountComments);
    }

    @Override
    public void onSuccess(CompositionAPI.CommentFeed feed) {
        // Results that arrive after the fragment is dead are dropped, so no view is touched.
        if (UtilsCommon.isDead(this)) return;
        // Clearing first means a repeated delivery replaces the rows instead of appending
        // duplicates. A feed with null comments leaves the list empty.
        comments.clear();
        if (feed.comments != null) {
            comments.addAll(feed.comments);
        }
        // The adapter must know the new count before scrollToLast asks for the last position.
        adapter.notifyDataSetChanged();
        scrollToLast();
    }

    @Override
    public void onError(Exception exception) {
        if (UtilsCommon.isDead(this)) return;
        ErrorHandler.showError(getContext(), exception, recyclerView);
    }

    public static class CommentHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public CommentHolder(View itemView) {
            super(itemView);
            // The root of comment_item is used directly as the text view, so that layout's root
            // has to be a TextView.
            text = (TextView) itemView;
        }
    }
}
