/*
 * Shows the friends that FbFriendsLoader delivers through RetrofitLoader's callbacks. Valid users
 * are kept in friends, which the adapter reads directly. Tapping a row opens that friend's
 * profile.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.FbFriendsLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's Facebook friends who use the app; a tap opens the friend's profile.
 */
public class FbFriendsActivity extends ToolbarActivity implements RetrofitLoader.Callback<List<CompositionAPI.User>> {
    public static final String TAG = UtilsCommon.getTag(FbFriendsActivity.class);
    /**
     * The id of this screen's loader within its LoaderManager.
     */
    public static final int LOADER_ID = 7301;

    /**
     * Backs the adapter; it is cleared and refilled in place on each successful load.
     */
    public final List<CompositionAPI.User> friends = new ArrayList<>();
    public RecyclerView.Adapter<FriendHolder> adapter;
    public TextView emptyView;

    public static Intent createIntent(Context context) {
        return new Intent(context, FbFriendsActivity.class);
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.stckr_ic_close);
        setTitleResource(R.string.fb_friends_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_fb_friends, findViewById(R.id.content_frame), true);
        emptyView = findViewById(android.R.id.empty);
        RecyclerView list = findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<FriendHolder>() {
            @Override
            public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new FriendHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fb_friend_item, parent, false));
            }

            @Override
            public void onBindViewHolder(FriendHolder holder, int position) {
                holder.name.setText(friends.get(position).name);
            }

            @Override
            public int getItemCount() {
                return friends.size();
            }
        };
        list.setAdapter(adapter);
        // createLoader supplies the loader; its results arrive in onSuccess or onError.
        RetrofitLoader.initLoader(LoaderManager.getInstance(this), LOADER_ID, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public RetrofitLoader<List<CompositionAPI.User>, ?> createLoader() {
        return new FbFriendsLoader(this, RestClient.getClient(this));
    }

    @Override
    public void onSuccess(List<CompositionAPI.User> data) {
        if (UtilsCommon.isDestroyed(this)) return;
        friends.clear();
        // Null users and users failing isValid are dropped, so the rows and the empty view reflect
        // only users that can be shown.
        for (CompositionAPI.User user : data) {
            if (user != null && user.isValid()) {
                friends.add(user);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view appears only when no valid user remains.
        emptyView.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(Exception exception) {
        if (UtilsCommon.isDestroyed(this)) return;
        // On an error, the list keeps whatever it showed before.
        ErrorHandler.showError(this, exception);
    }

    public class FriendHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public FriendHolder(View itemView) {
            super(itemView);
            // The item layout's root is cast directly to TextView, so fb_friend_item must have a
            // TextView as its root.
            name = (TextView) itemView;
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Clicks are dropped when the holder has no current adapter position or the
                // activity is already destroyed.
                if (UtilsCommon.isDestroyed(FbFriendsActivity.this) || position == RecyclerView.NO_POSITION) return;
                // The theme extra is attached to the profile intent before it starts.
                startActivity(attachThemeExtra(UserProfileActivity.createIntent(FbFriendsActivity.this, friends.get(position), false)));
            });
        }
    }
}
