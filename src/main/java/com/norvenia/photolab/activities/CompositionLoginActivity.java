/*
 * Login screen opened with the place it came from, an extra id, a menu flag and a migration flag.
 * createIntentWithOptions packs these as extras, the same values are kept as @State fields, and
 * mIsMigrateIgToFb chooses the title.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionLoginActivityPortrait;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionLoginActivity extends ToolbarActivity {
    private static final String TAG = UtilsCommon.getTag(CompositionLoginActivity.class);

    @State
    public boolean mFromMenu;
    @State
    public From mFrom;
    @State
    public long mExtraId;
    @State
    public boolean mIsMigrateIgToFb;

    /**
     * Each constant pairs with a lowercase string in value. Over a Parcel a constant is sent as
     * its ordinal, so reordering or inserting constants changes what an already parceled value
     * reads back as.
     */
    public enum From implements Parcelable {
        Default("default"),
        Create("create"),
        Like("like"),
        ProfileTab("profile_tab"),
        Comment("comment"),
        Bookmark("collection"),
        Follow("follow"),
        Migrate("migrate");

        public static final String EXTRA = From.class.getName();

        public String value;

        From(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        public static final ClassLoaderCreator<From> CREATOR = new ClassLoaderCreator<From>() {

            @Override
            public From createFromParcel(Parcel source, ClassLoader loader) {
                // An ordinal outside 0..7 makes the values() index throw
                // ArrayIndexOutOfBoundsException.
                return From.values()[source.readInt()];
            }

            @Override
            public From createFromParcel(Parcel source) {
                return From.values()[source.readInt()];
            }

            @Override
            public From[] newArray(int size) {
                return new From[size];
            }
        };
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.stckr_ic_close);
        setTitleResource(mIsMigrateIgToFb ? R.string.migrate_ig_to_fb_dialog1_title : R.string.mixes_log_in);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

    @Override
    public int getContentLayout() {
        return R.layout.login_activity_content_container;
    }

    /**
     * Same as createIntentWithOptions with migrate set to false.
     */
    public static Intent createIntent(Context context, From from, long selectedExtraId, boolean fromMenu) {
        return createIntentWithOptions(context, from, selectedExtraId, fromMenu, false);
    }

    public static Intent createIntentWithOptions(Context context, From from, long selectedExtraId, boolean fromMenu, boolean migrate) {

        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionLoginActivityPortrait.class : CompositionLoginActivity.class);

        // An enum is also Serializable, so the cast picks the Parcelable overload of putExtra;
        // without it the call is ambiguous.
        intent.putExtra(From.EXTRA, (Parcelable) from);
        intent.putExtra("from_menu", fromMenu);
        intent.putExtra(Intent.EXTRA_UID, selectedExtraId);
        intent.putExtra("migrate_ig", migrate);

        // With FLAG_ACTIVITY_CLEAR_TOP, if this activity is already in the task, the activities
        // above it are cleared rather than another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }
}
