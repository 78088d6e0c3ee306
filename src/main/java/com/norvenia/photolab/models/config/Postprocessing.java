/*
 * Holds the tab arrays of each postprocessing kind as parsed from the settings, and getTabs picks
 * one of them by Kind. The Kind enum itself can be passed between screens in a Parcel, for example
 * under its EXTRA key.
 */
package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The postprocessing section of the settings: the tabs offered for each kind of postprocessing.
 */
public class Postprocessing {

    @SerializedName("effects")
    public PostprocessingTab[] effects;

    @SerializedName("gif")
    public PostprocessingTab[] gif;

    @SerializedName("neuro_portrait")
    public PostprocessingTab[] neuroPortrait;

    @SerializedName("constructor_effects")
    public PostprocessingTab[] constructorEffects;

    @SerializedName("constructor_all")
    public PostprocessingTab[] constructorAll;

    /**
     * Returns the array for the kind, which is null when the config omits that key. A null kind
     * throws a NullPointerException in the enum switch, so callers check it first, as
     * Settings.getPostprocessingTabs does.
     */
    public PostprocessingTab[] getTabs(Kind kind) {
        switch (kind) {
            case EFFECTS:
                return effects;
            case GIF:
                return gif;
            case NEURO_PORTRAIT:
                return neuroPortrait;
            case CONSTRUCTOR_EFFECTS:
                return constructorEffects;
            case CONSTRUCTOR_ALL:
                return constructorAll;
            default:
                return null;
        }
    }

    public enum Kind implements Parcelable {
        EFFECTS,
        GIF,
        NEURO_PORTRAIT,
        CONSTRUCTOR_EFFECTS,
        CONSTRUCTOR_ALL;

        public static final String EXTRA = "postprocessing_kind";

        /**
         * The enum travels by ordinal: writeToParcel writes ordinal() and both createFromParcel
         * overloads index values() with it. Reordering or inserting constants therefore changes
         * which kind a parcel decodes to, and an out-of-range int throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final ClassLoaderCreator<Kind> CREATOR = new ClassLoaderCreator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel source, ClassLoader loader) {
                // No class loader is needed to look up an enum constant, so this overload reads
                // the same way as the one below.
                return values()[source.readInt()];
            }

            @Override
            public Kind createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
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
}
