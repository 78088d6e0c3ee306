/*
 * Supplies the promo for a content id from the categories table, first fetching and storing it
 * from the promo server when no row with that id exists. openCursor calls fetchIfMissing, then
 * queries the row's extras and registers for category table changes. convertCursor parses those
 * extras with Gson into a PromoModel. Network, parse and database failures during the fetch are
 * printed and leave the table unchanged.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.utils.OkHttpUtils;

import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The promo of a promo tab or category: its extras JSON read as a PromoModel. Null when the category is
 * missing or has no image.
 */
public class PromoLoader extends BasicCursorDataLoader<PromoLoader.PromoModel> {

    /**
     * Gson maps the snake_case JSON keys onto these fields; imageUrl is the only field the code
     * requires to be present.
     */
    public static class PromoModel {
        @SerializedName("image_url")
        public String imageUrl;
        @SerializedName("url")
        public String url;
        @SerializedName("package_name")
        public String packageName;
        @SerializedName("pro_sku")
        public String proSku;
    }

    /**
     * Used both as the categories row id and as the content_id query parameter.
     */
    public final int contentId;

    public PromoLoader(Context context, int contentId) {
        super(context);
        this.contentId = contentId;
    }

    /**
     * The promo backend: the "promo" key of the "server_urls" preferences, else the promo_url
     * resource. GET {url}?content_id=ID answers the promo's JSON (a PromoModel), 404 when none.
     */
    public static String getPromoUrl(Context context) {
        String url = context.getSharedPreferences("server_urls", Context.MODE_PRIVATE).getString("promo", null);
        return TextUtils.isEmpty(url) ? context.getString(R.string.promo_url) : url;
    }

    /**
     * A promo not stored yet is asked from the promo backend and kept as the tab's row, whose
     * extras are its JSON.
     */
    public static void fetchIfMissing(Context context, int contentId) {
        DbHelper db = new DbHelper(context);
        // The check only looks at the id, not at kind or extras, so any category row with this id
        // prevents the fetch.
        Cursor cursor = db.getReadableDatabase().query(DbHelper.TABLE_CATEGORIES, new String[]{DbHelper.CategoryColumns._ID},
                DbHelper.CategoryColumns._ID + "=?", new String[]{Integer.toString(contentId)}, null, null, null, "1");
        try {
            // The cursor is closed whether or not a row was found, before any network work starts.
            if (cursor.moveToFirst()) return;
        } finally {
            cursor.close();
        }
        // HttpUrl.parse returns null for a malformed url, in which case nothing is fetched.
        HttpUrl url = HttpUrl.parse(getPromoUrl(context));
        if (url == null) return;
        Request request = new Request.Builder()
                .url(url.newBuilder().addQueryParameter("content_id", Integer.toString(contentId)).build())
                .build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx answer, such as 404 for no promo, stores nothing, so the next load asks
            // again.
            if (!response.isSuccessful() || body == null) return;
            String json = body.string();
            PromoModel model = RestClient.getGson().fromJson(json, PromoModel.class);
            // A promo without an image is not stored, so the missing row keeps causing fetches on
            // later loads.
            if (model == null || TextUtils.isEmpty(model.imageUrl)) return;
            ContentValues values = new ContentValues();
            // The row is written as a promo tab with the raw JSON as extras; CONFLICT_REPLACE
            // overwrites any row with the same id that appeared in the meantime.
            values.put(DbHelper.CategoryColumns._ID, contentId);
            values.put(DbHelper.CategoryColumns.KIND, DbHelper.KIND_TAB);
            values.put(DbHelper.CategoryColumns.INNER_TYPE, "promo");
            values.put(DbHelper.CategoryColumns.EXTRAS, json);
            db.getWritableDatabase().insertWithOnConflict(DbHelper.TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public CompatCursor openCursor() {
        // Fetching first lets the query below see a freshly stored row on the very first load.
        fetchIfMissing(getContext(), contentId);
        Cursor cursor = new DbHelper(getContext()).getReadableDatabase().query(DbHelper.TABLE_CATEGORIES,
                new String[]{DbHelper.CategoryColumns.EXTRAS},
                DbHelper.CategoryColumns._ID + "=?", new String[]{Integer.toString(contentId)},
                null, null, null, "1");
        return new CompatCursor(cursor, getContext().getContentResolver(),
                Collections.singletonList(DbHelper.buildUri(DbHelper.TABLE_CATEGORIES)));
    }

    @Override
    public PromoModel convertCursor(Cursor cursor) {
        // No row means no promo.
        if (!cursor.moveToFirst()) return null;
        String extras = cursor.getString(0);
        if (TextUtils.isEmpty(extras)) return null;
        try {
            PromoModel model = RestClient.getGson().fromJson(extras, PromoModel.class);
            // Extras without an image url yield null, matching the check made before storing.
            return model == null || TextUtils.isEmpty(model.imageUrl) ? null : model;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
