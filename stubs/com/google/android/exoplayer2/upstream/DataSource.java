// Stand-in for ExoPlayer's DataSource (exoplayer 2.11.8 is not served): the type of its factory.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
