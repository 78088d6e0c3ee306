// Stand-in for ExoPlayer's SimpleExoPlayer (exoplayer 2.11.8 is not served): a renderer, so it
// decodes nothing; it keeps the state the app sets on it.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private float volume = 1f;
    private boolean playWhenReady;
    private boolean released;
    private MediaSource mediaSource;

    SimpleExoPlayer() {
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady && !released;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        released = true;
        playWhenReady = false;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
