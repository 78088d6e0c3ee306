/*
 * Lists photo albums, each with a localized title, a photo count and a cover thumbnail. New arrays
 * arrive through applyDiff, the DataLoading callback. It swaps the array in first, then either
 * dispatches the DiffUtil result through the GroupAdapterListUpdateCallback or, with no result,
 * reports a full change using the old count. pendingAction, when set, runs after each apply, so
 * work that needs the new albums can be queued there. Clicks are forwarded to the listener with
 * the holder and the view.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserAlbumAdapter extends GroupAdapter implements DataLoading<AlbumData[]> {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserAlbumAdapter.class);

    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    /**
     * Diff helper bound to this adapter; the adapter itself only applies the results, in
     * applyDiff.
     */
    public final AsyncDiffSetter<AlbumData[]> diffSetter;
    public final GroupAdapterListUpdateCallback listUpdateCallback;

    public AlbumData[] albums;
    /**
     * Runs after every applyDiff while it is non-null; nothing here resets it.
     */
    public Runnable pendingAction;
    public final RequestManager requestManager;
    public final Context context;

    public PhotoChooserAlbumAdapter(Context context, RequestManager requestManager, OnItemClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        this.clickListener = clickListener;
        this.diffSetter = new AsyncDiffSetter<>(this);
        this.listUpdateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public boolean hasPendingData() {
        // True once any array has been applied, even an empty one.
        return albums != null;
    }

    @Override
    public void applyDiff(AlbumData[] items, DiffUtil.DiffResult diffResult) {
        int oldSize = getItemCount();
        // The array is replaced before dispatching, so the counts the diff reports line up with
        // getItemCount.
        albums = items;
        if (diffResult != null) {
            diffResult.dispatchUpdatesTo(listUpdateCallback);
        } else {
            super.notifyDataChanged(oldSize);
        }

        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    public String getLogTag() {
        return TAG;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public AlbumData getItem(int position) {
        // Gives null for positions outside the array or before any data has arrived.
        return position >= 0 && position < getItemCount() ? albums[position] : null;
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlbumHolder ah = (AlbumHolder) holder;
        // Cancels any load still aimed at this recycled thumbnail before the new album is bound.
        requestManager.clear(ah.thumbnail);

        // Binding expects a position inside the array, since the album's fields are read right
        // away.
        final AlbumData album = getItem(position);
        ah.titleView.setText(AlbumPicker.getLocalizedAlbumName(context, album.albumName));
        // Google Photos albums show no count; all others show album.count as text.
        if (album.isGooglePhotosAlbum) {
            ah.countView.setVisibility(View.GONE);
        } else {
            ah.countView.setVisibility(View.VISIBLE);
            ah.countView.setText(Integer.toString(album.count));
        }

        // An album with no cover URI gets an empty thumbnail, and no request is started.
        if (UtilsCommon.isEmptyUri(album.uri)) {
            ah.thumbnail.setImageBitmap(null);
        } else {
            // No disk caching. dontTransform leaves scaling to the ImageView, and the
            // corrupted-image drawable shows when loading fails.
            requestManager.load(album.uri)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.stckr_ic_image_corrupted)
                    .dontTransform()
                    .listener(new GlideUtils.AndroidResRequestListener())
                    .into(ah.thumbnail);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_album_item, parent, false);
        return new AlbumHolder(view, clickListener);
    }


    public static class AlbumHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail;
        public final TextView titleView;
        public final TextView countView;

        public AlbumHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            this.thumbnail = itemView.findViewById(android.R.id.icon);
            this.titleView = itemView.findViewById(android.R.id.text1);
            this.countView = itemView.findViewById(android.R.id.text2);

            // Hands the listener this holder and the clicked view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(AlbumHolder.this, v);
                }
            });
        }
    }
}
