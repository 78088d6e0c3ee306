package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The social network the user signed in with; the name is sent to the auth endpoint and stored
 * with the token.
 */
public enum SocialProvider implements Parcelable {
    Facebook, Google, Instagram;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<SocialProvider> CREATOR = new Creator<SocialProvider>() {
        @Override
        public SocialProvider createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public SocialProvider[] newArray(int size) {
            return new SocialProvider[size];
        }
    };
}
