/*
 * Builds a toolbar theme from the extras JSON of one category row, parsing each colour separately
 * so a bad value drops only that colour. openCursor queries the row whose kind is category and
 * registers for changes to the categories table. convertCursor reads the JSON as ThemeColors and
 * converts the strings with Color.parseColor.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.ToolbarTheme;

import java.util.Collections;

/**
 * The toolbar theme of a category, from the colours in its extras JSON ("#RRGGBB" strings). Null
 * when the category has none. Reloads on category changes, at most once per updateThrottleMs.
 */
public class ThemeLoader extends BasicCursorDataLoader<ToolbarTheme> {

    public static class ThemeColors {
        @SerializedName("toolbar_color")
        public String toolbarColor;
        @SerializedName("status_bar_color")
        public String statusBarColor;
        @SerializedName("toolbar_tint_color")
        public String toolbarTintColor;
    }

    public final int categoryId;

    public ThemeLoader(Context context, long updateThrottleMs, int categoryId) {
        super(context);
        this.categoryId = categoryId;
        // setUpdateThrottle spaces reloads caused by rapid category changes at least this many
        // milliseconds apart.
        setUpdateThrottle(updateThrottleMs);
    }

    @Override
    public CompatCursor openCursor() {
        // The kind filter means a row with the same id but another kind, such as a promo tab,
        // yields no row and so no theme.
        Cursor cursor = new DbHelper(getContext()).getReadableDatabase().query(DbHelper.TABLE_CATEGORIES,
                new String[]{DbHelper.CategoryColumns.EXTRAS},
                DbHelper.CategoryColumns._ID + "=? AND " + DbHelper.CategoryColumns.KIND + "=?",
                new String[]{Integer.toString(categoryId), DbHelper.KIND_CATEGORY}, null, null, null, "1");
        return new CompatCursor(cursor, getContext().getContentResolver(),
                Collections.singletonList(DbHelper.buildUri(DbHelper.TABLE_CATEGORIES)));
    }

    @Override
    public ToolbarTheme convertCursor(Cursor cursor) {
        if (!cursor.moveToFirst()) return null;
        String extras = cursor.getString(0);
        if (TextUtils.isEmpty(extras)) return null;
        try {
            ThemeColors colors = RestClient.getGson().fromJson(extras, ThemeColors.class);
            // A null parse result means no theme.
            if (colors == null) return null;
            Integer toolbar = parseColor(colors.toolbarColor);
            Integer statusBar = parseColor(colors.statusBarColor);
            Integer tint = parseColor(colors.toolbarTintColor);
            // A theme is built when at least one colour parsed; for example, only a valid
            // toolbar_color gives a theme with null status bar and tint colours.
            return toolbar == null && statusBar == null && tint == null ? null
                    : new ToolbarTheme(toolbar, statusBar, tint);
        } catch (Throwable t) {
            t.printStackTrace();
            // Malformed JSON is printed and treated as no theme.
            return null;
        }
    }

    /**
     * Returns null for an empty or unparseable string instead of letting Color.parseColor throw;
     * for example, "#FF0000" gives opaque red, 0xFFFF0000.
     */
    private static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) return null;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
