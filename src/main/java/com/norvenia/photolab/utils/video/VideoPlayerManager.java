/*
 * Couples one ExoPlayer to a PlayerView and a lifecycle. The constructor builds the player through
 * a factory, binds it to the view and registers itself as an observer. ON_RESUME and ON_PAUSE flip
 * play-when-ready through setPlaying, which reports each real change to the listener. ON_DESTROY
 * or release() frees the player and nulls the field, and after that play, pause and setVolume
 * leave playback untouched.
 */
package com.norvenia.photolab.utils.video;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Plays one video in a PlayerView while its lifecycle is resumed: paused on pause, released on
 * destroy (or by release()).
 */
public class VideoPlayerManager implements LifecycleObserver {
    public static final String TAG = UtilsCommon.getTag(VideoPlayerManager.class);

    public final Lifecycle lifecycle;
    public final PlayerView playerView;
    public final Uri uri;
    public final VideoPlayerFactory.SimplePlayerEventsListener listener;
    /**
     * This field is null after release, and every method checks it before use.
     */
    public SimpleExoPlayer player;
    public float volume;

    public VideoPlayerManager(Lifecycle lifecycle, Context context, PlayerView playerView, Uri uri, float volume,
                              VideoPlayerFactory.SimplePlayerEventsListener listener) {
        // Each manager built this way gets its own factory. The FragmentActivity constructor can
        // share one factory instead.
        this(new VideoPlayerFactory(context), lifecycle, playerView, uri, volume, listener);
    }

    public VideoPlayerManager(VideoPlayerFactory factory, FragmentActivity activity, PlayerView playerView, Uri uri,
                              float volume, VideoPlayerFactory.SimplePlayerEventsListener listener) {
        // A null factory falls back to a new one for this activity, and the lifecycle is the
        // activity's own.
        this(factory != null ? factory : new VideoPlayerFactory(activity), activity.getLifecycle(), playerView, uri,
                volume, listener);
    }

    private VideoPlayerManager(VideoPlayerFactory factory, Lifecycle lifecycle, PlayerView playerView, Uri uri,
                               float volume, VideoPlayerFactory.SimplePlayerEventsListener listener) {
        this.lifecycle = lifecycle;
        this.playerView = playerView;
        this.uri = uri;
        this.volume = volume;
        this.listener = listener;
        player = factory.createPlayer(uri, volume);
        playerView.setPlayer(player);
        lifecycle.addObserver(this);
        // A LifecycleRegistry replays events up to its current state when an observer is added, so
        // ON_RESUME may already have started playback here. setPlaying's guard keeps the listener
        // from hearing the change twice.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            play();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void play() {
        setPlaying(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
        setPlaying(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        // The observer is removed before the null check, so a second release() or a later
        // ON_DESTROY does nothing more.
        lifecycle.removeObserver(this);
        if (player == null) return;
        // Pausing first lets the listener hear onPlayingChanged(false) before the player is freed.
        setPlaying(false);
        player.release();
        // The view is detached only while it still shows this player, so a player set on the same
        // view by other code is kept.
        if (playerView.getPlayer() == player) {
            playerView.setPlayer(null);
        }
        player = null;
    }

    public void setVolume(float volume) {
        // The volume is stored even without a player, so the field always holds the last value
        // set.
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    private void setPlaying(boolean playing) {
        // Nothing happens when the state wouldn't change. For example, pause() on a player that
        // never started reports nothing to the listener.
        if (player == null || player.getPlayWhenReady() == playing) return;
        player.setPlayWhenReady(playing);
        if (listener != null) {
            listener.onPlayingChanged(playing);
        }
    }
}
