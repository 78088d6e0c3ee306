package com.norvenia.photolab.models;

import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A photo album of the device gallery: its name, how many photos it holds and the uri of its
 * cover photo.
 */
public class AlbumData {

    public final String albumName;
    public final int count;
    public final Uri uri;
    public final boolean isGooglePhotosAlbum;

    public AlbumData(String albumName, int count, Uri uri, boolean isGooglePhotosAlbum) {
        this.albumName = albumName;
        this.count = count;
        this.uri = uri;
        this.isGooglePhotosAlbum = isGooglePhotosAlbum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlbumData)) return false;
        AlbumData that = (AlbumData) o;
        return count == that.count && isGooglePhotosAlbum == that.isGooglePhotosAlbum
                && TextUtils.equals(albumName, that.albumName) && UtilsCommon.isEqual(uri, that.uri);
    }

    @Override
    public int hashCode() {
        return albumName != null ? albumName.hashCode() : 0;
    }
}
