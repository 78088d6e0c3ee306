package com.norvenia.photolab.controls;

import android.content.Context;

import com.norvenia.creepyartist.R;

/**
 * Album naming of the photo chooser.
 */
public class AlbumPicker {

    /**
     * Standard folder names the system gives in English, shown in the device language. Any other
     * album keeps its own name.
     */
    public static String getLocalizedAlbumName(Context context, String albumName) {
        if (albumName == null) {
            return null;
        }
        switch (albumName) {
            case "Camera":
                return context.getString(R.string.photo_chooser_album_camera);
            case "Screenshots":
                return context.getString(R.string.photo_chooser_album_screenshots);
            case "Download":
                return context.getString(R.string.download);
            default:
                return albumName;
        }
    }
}
