package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which source photos of a multi-photo composition are fixed, i.e. stay in the posted combo when
 * another user repeats it. Negative indexes are ignored, so create(-1) fixes nothing.
 */
public class Fixed implements Parcelable {

    public static final String EXTRA = Fixed.class.getName();

    private final int[] indexes;

    private Fixed(int[] indexes) {
        this.indexes = indexes;
    }

    public static Fixed create(int... indexes) {
        int count = 0;
        for (int index : indexes) {
            if (index >= 0) count++;
        }
        int[] valid = new int[count];
        int i = 0;
        for (int index : indexes) {
            if (index >= 0) valid[i++] = index;
        }
        return new Fixed(valid);
    }

    public boolean isFixed(int index) {
        for (int fixed : indexes) {
            if (fixed == index) return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(indexes);
    }

    public static final Creator<Fixed> CREATOR = new Creator<Fixed>() {
        @Override
        public Fixed createFromParcel(Parcel in) {
            return new Fixed(in.createIntArray());
        }

        @Override
        public Fixed[] newArray(int size) {
            return new Fixed[size];
        }
    };
}
