package com.norvenia.photolab.utils.video;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Makes the players of the video previews. One factory may serve several managers of a screen.
 */
public class VideoPlayerFactory {
    public static final String TAG = UtilsCommon.getTag(VideoPlayerFactory.class);

    public final Context context;

    public VideoPlayerFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A player for the given video, at the given volume.
     */
    public SimpleExoPlayer createPlayer(Uri uri, float volume) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        player.setVolume(volume);
        player.prepare(new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(context, context.getPackageName())).createMediaSource(uri));
        return player;
    }

    /**
     * Player events; override the ones needed.
     */
    public static class SimplePlayerEventsListener {
        /**
         * Playback started (true) or stopped (false).
         */
        public void onPlayingChanged(boolean playing) {
        }

        /**
         * True when the video's frames need the view's background drawn beneath them.
         */
        public void onDrawBackgroundChanged(boolean drawBackground) {
        }
    }
}
