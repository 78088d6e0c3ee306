/*
 * Carries a user id and the kind of list to show for that user through a Parcel.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user and which of the user's lists to show: liked items, followers or following.
 */
public class UserInfo implements Parcelable {

    public enum Kind {
        ACTIVITY, FOLLOWERS, FOLLOWING
    }

    public final long uid;
    public final Kind kind;

    public UserInfo(long uid, Kind kind) {
        this.uid = uid;
        this.kind = kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        // The kind goes in by name rather than ordinal, and createFromParcel reads the long and
        // then the string in the same order. A null kind throws here.
        dest.writeString(kind.name());
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in.readLong(), Kind.valueOf(in.readString()));
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
