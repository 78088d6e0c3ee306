package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why the "on_launch" web banner is shown: NO when it is not, FIRST_LAUNCH when it was never shown,
 * NEW_SESSION when the interval since the last show has passed.
 */
public enum ShowOnLaunchReason implements Parcelable {
    NO,
    FIRST_LAUNCH,
    NEW_SESSION;

    public static final ClassLoaderCreator<ShowOnLaunchReason> CREATOR = new ClassLoaderCreator<ShowOnLaunchReason>() {
        @Override
        public ShowOnLaunchReason createFromParcel(Parcel source, ClassLoader loader) {
            return values()[source.readInt()];
        }

        @Override
        public ShowOnLaunchReason createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public ShowOnLaunchReason[] newArray(int size) {
            return new ShowOnLaunchReason[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
