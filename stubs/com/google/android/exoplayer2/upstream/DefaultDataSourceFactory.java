// Stand-in for ExoPlayer's DefaultDataSourceFactory (exoplayer 2.11.8 is not served): the stand-in
// player reads no media, so it opens nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
