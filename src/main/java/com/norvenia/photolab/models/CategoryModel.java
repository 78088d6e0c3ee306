/*
 * Holds one category row for display, built either from a database Cursor through
 * ColumnIndex.Category or from a Parcel, with screen options parsed lazily from its extras JSON.
 * The preview aspect, the feed-screen check and validity are worked out on demand rather than
 * stored.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class CategoryModel extends TypedContent implements Parcelable {
    public static final String TYPE = "category";

    public static final String TAG = UtilsCommon.getTag(CategoryModel.class);
    public static final String EXTRA = CategoryModel.class.getSimpleName();

    public final String title;
    public final String innerType;
    public final int newCount;
    public final String legacyId;
    public final String preview;
    public final float previewAspect;
    public final String extras;
    /**
     * Neither parcelled nor read from the cursor; isFeedScreen fills it from extras on first use.
     */
    public com.norvenia.photolab.models.config.Content.Screen.Options extrasScreenOptions;

    /**
     * Accepts only screen id 15 with a non-empty options url; any other id, or id 15 without a
     * url, throws IllegalArgumentException.
     */
    public static void checkScreen(Context context, com.norvenia.photolab.models.config.Content.Screen screen) {
        switch (screen.id) {
            case 15: {
                if (screen.options == null || UtilsCommon.isEmpty(screen.options.url)) {
                    throw new IllegalArgumentException("Empty screen url");
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown screen type: " + screen.id);
        }
    }

    public static final float DEFAULT_ASPECT = 0.92857f;

    public float getPreviewAspect() {
        return getPreviewAspect(previewAspect);
    }

    /**
     * The stored aspect, which is 0 when the column was null, goes through Utils.getValidAspect
     * with DEFAULT_ASPECT as the fallback value.
     */
    public static float getPreviewAspect(float previewAspect) {
        return Utils.getValidAspect(previewAspect, DEFAULT_ASPECT);
    }

    public boolean isPromo() {
        return "promo".equals(innerType);
    }

    /**
     * Parses extras once and caches the result; if parsing throws, the field stays null, false is
     * returned, and the next call tries again.
     */
    public boolean isFeedScreen() {
        if (TextUtils.isEmpty(extras)) {
            return false;
        }
        if (extrasScreenOptions != null) {
            return true;
        }
        try {
            this.extrasScreenOptions = Helper.getGson()
                    .fromJson(extras, com.norvenia.photolab.models.config.Content.Screen.Options.class);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return this.extrasScreenOptions != null;
    }

    public CategoryModel(Cursor cursor, ColumnIndex.Category columnIndex) {
        super(cursor.getLong(columnIndex.id), TYPE);
        this.title = cursor.getString(columnIndex.title);
        this.innerType = cursor.getString(columnIndex.innerType);
        this.newCount = cursor.getInt(columnIndex.newCount);
        this.preview = cursor.getString(columnIndex.preview);
        // A null column is stored as 0 rather than failing, leaving the choice of the value to
        // getPreviewAspect.
        this.previewAspect = cursor.isNull(columnIndex.previewAspect) ? 0 : cursor.getFloat(columnIndex.previewAspect);
        this.legacyId = cursor.getString(columnIndex.legacyId);
        this.extras = cursor.getString(columnIndex.extras);
    }

    @Override
    public boolean isValid() {
        // Besides the base checks, a category needs a non-empty legacyId.
        return super.isValid() && !TextUtils.isEmpty(legacyId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.ClassLoaderCreator<CategoryModel> CREATOR = new Parcelable.ClassLoaderCreator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in, ClassLoader loader) {
            return new CategoryModel(in, loader == null ? CategoryModel.class.getClassLoader() : loader);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }

        @Override
        public CategoryModel createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }
    };

    /**
     * Field order must match the Parcel constructor below; extrasScreenOptions is left out and
     * rebuilt from extras.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(innerType);
        dest.writeInt(newCount);
        dest.writeString(preview);
        dest.writeFloat(previewAspect);
        dest.writeString(legacyId);
        dest.writeString(extras);
    }

    public CategoryModel(Parcel in, ClassLoader loader) {
        super(in.readLong(), TYPE);
        this.title = in.readString();
        this.innerType = in.readString();
        this.newCount = in.readInt();
        this.preview = in.readString();
        this.previewAspect = in.readFloat();
        this.legacyId = in.readString();
        this.extras = in.readString();
    }
}
