package com.norvenia.photolab.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * One user photo in its three places: the source the user picked, the local cached copy and the
 * copy uploaded to the processing server. mCelebrity is the JSON of the celebrity the photo was
 * found for, when it came from a celebrity search.
 */
public class ImageUriPair implements Parcelable {

    public static final String EXTRA = ImageUriPair.class.getName();

    public final SizedImageUri source;
    public final Uri cache;
    public SizedImageUri remote;
    public final String mCelebrity;

    public ImageUriPair(SizedImageUri source, Uri cache, SizedImageUri remote, String celebrity) {
        this.source = source;
        this.cache = cache;
        this.remote = remote;
        this.mCelebrity = celebrity;
    }

    public ImageUriPair(Uri source, Uri cache, Uri remote, String celebrity) {
        this(new SizedImageUri(source, null), cache,
                remote == null ? null : new SizedImageUri(remote, null), celebrity);
    }

    /**
     * A short id of the source photo that is safe in file names and analytics: the last path
     * segment of the source uri (the media id for gallery uris), with other characters replaced.
     */
    public String getLocalIdentifier(Context context) {
        Uri uri = source != null ? source.uri : null;
        if (UtilsCommon.isEmptyUri(uri)) {
            return "";
        }
        String segment = uri.getLastPathSegment();
        if (segment == null) {
            segment = Integer.toHexString(uri.toString().hashCode());
        }
        return segment.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageUriPair)) return false;
        ImageUriPair that = (ImageUriPair) o;
        return UtilsCommon.isEqual(source, that.source) && UtilsCommon.isEqual(cache, that.cache)
                && UtilsCommon.isEqual(remote, that.remote);
    }

    @Override
    public int hashCode() {
        return source != null ? source.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeString(Utils.uriToString(cache));
        dest.writeParcelable(remote, flags);
        dest.writeString(mCelebrity);
    }

    public static final Creator<ImageUriPair> CREATOR = new Creator<ImageUriPair>() {
        @Override
        public ImageUriPair createFromParcel(Parcel in) {
            ClassLoader loader = SizedImageUri.class.getClassLoader();
            SizedImageUri source = in.readParcelable(loader);
            Uri cache = Utils.parseUri(in.readString());
            SizedImageUri remote = in.readParcelable(loader);
            return new ImageUriPair(source, cache, remote, in.readString());
        }

        @Override
        public ImageUriPair[] newArray(int size) {
            return new ImageUriPair[size];
        }
    };
}
