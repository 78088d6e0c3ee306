// Stand-in for ExoPlayer's MediaSource (exoplayer 2.11.8 is not served): the media a player is
// prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
