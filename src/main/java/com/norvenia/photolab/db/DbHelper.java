/*
 * Creates and holds the app's SQLite schema and reads and writes categories, templates and
 * compositions. Templates and compositions are stored as Gson JSON keyed by their id. Writers
 * notify content uris after changing data so that watching loaders re-query. The nested Provider
 * answers only the reset call, which clears the docs table and notifies CONTENT_URI. Dates are
 * written either as epoch milliseconds (the recent table) or as UTC text in DATE_FORMAT, and
 * parseDate reads both forms.
 */
package com.norvenia.photolab.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's SQLite database: recent images, detected faces, categories and tabs, templates and
 * saved compositions. Provider is its content provider (authority AUTHORITY); content uris under
 * CONTENT_URI are what loaders watch for changes.
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "photolab.db";
    /**
     * Raising this makes onUpgrade drop and recreate every table.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String AUTHORITY = Utils.CONTENT_AUTHORITY;
    /**
     * Root content uri; the provider's reset notification is sent to this uri.
     */
    public static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();
    /**
     * Method name sent through ContentResolver.call and matched in Provider.call.
     */
    public static final String METHOD_RESET = "reset";

    public static final String TABLE_RECENT = "recent";
    public static final String TABLE_FACES = "faces";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_CATEGORY_TEMPLATES = "category_templates";
    public static final String TABLE_TEMPLATES = "templates";
    public static final String TABLE_DOCS = "docs";

    /**
     * Values of CategoryColumns.KIND. The categories table is keyed on id and kind together, so a
     * tab and a category may share an id.
     */
    public static final String KIND_TAB = "tab";
    public static final String KIND_CATEGORY = "category";

    /**
     * Dates are stored as SQLite's datetime('now') writes them, in UTC.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public interface RecentColumns extends BaseColumns {
        // _ID is the source uri; DATE is in milliseconds
        String DATE = "date";
        String URI = "uri";
        String REMOTE_WIDTH = "remote_width";
        String REMOTE_HEIGHT = "remote_height";
        String CACHE = "cache";
        String SOURCE_WIDTH = "source_width";
        String SOURCE_HEIGHT = "source_height";
        String TAB = "tab";
    }

    public interface FacesColumns extends BaseColumns {
        // _ID is the MediaStore image id
        String URI = "uri";
        String HAS_FACES = "has_faces";
        String DATE = "date";
    }

    public interface CategoryColumns extends BaseColumns {
        String KIND = "kind";
        String TITLE = "title";
        String INNER_TYPE = "inner_type";
        String NEW_COUNT = "new_count";
        String PREVIEW = "preview";
        String PREVIEW_ASPECT = "preview_aspect";
        String LEGACY_ID = "legacy_id";
        String EXTRAS = "extras";
        /**
         * Position of the category in the config's list, written by saveConfig and used to order
         * the join in findCategory.
         */
        String SORT = "sort";
    }

    /**
     * Shared by the templates and docs tables: _ID is the object's id and JSON is its Gson text.
     */
    public interface JsonColumns extends BaseColumns {
        String JSON = "json";
        String DATE = "date";
    }

    public DbHelper(Context context) {
        // Taking the application context means a helper that outlives an activity does not hold on
        // to it.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The date default stores epoch milliseconds as an integer: the seconds from strftime
        // times 1000.
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " ("
                + RecentColumns._ID + " TEXT PRIMARY KEY, "
                + RecentColumns.DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now') * 1000), "
                + RecentColumns.URI + " TEXT, "
                + RecentColumns.REMOTE_WIDTH + " INTEGER, "
                + RecentColumns.REMOTE_HEIGHT + " INTEGER, "
                + RecentColumns.CACHE + " TEXT, "
                + RecentColumns.SOURCE_WIDTH + " INTEGER, "
                + RecentColumns.SOURCE_HEIGHT + " INTEGER, "
                + RecentColumns.TAB + " TEXT)");
        // URI is unique, so a second row for the same uri fails on insert unless a conflict
        // algorithm is given.
        db.execSQL("CREATE TABLE " + TABLE_FACES + " ("
                + FacesColumns._ID + " INTEGER PRIMARY KEY, "
                + FacesColumns.URI + " TEXT UNIQUE, "
                + FacesColumns.HAS_FACES + " INTEGER NOT NULL DEFAULT 0, "
                + FacesColumns.DATE + " TEXT NOT NULL DEFAULT (datetime('now')))");
        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " ("
                + CategoryColumns._ID + " INTEGER NOT NULL, "
                + CategoryColumns.KIND + " TEXT NOT NULL, "
                + CategoryColumns.TITLE + " TEXT, "
                + CategoryColumns.INNER_TYPE + " TEXT, "
                + CategoryColumns.NEW_COUNT + " INTEGER NOT NULL DEFAULT 0, "
                + CategoryColumns.PREVIEW + " TEXT, "
                + CategoryColumns.PREVIEW_ASPECT + " REAL, "
                + CategoryColumns.LEGACY_ID + " TEXT, "
                + CategoryColumns.EXTRAS + " TEXT, "
                + CategoryColumns.SORT + " INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (" + CategoryColumns._ID + ", " + CategoryColumns.KIND + "))");
        // Join table whose composite key prevents duplicate category-template pairs.
        db.execSQL("CREATE TABLE " + TABLE_CATEGORY_TEMPLATES + " ("
                + "category_id INTEGER NOT NULL, "
                + "template_id INTEGER NOT NULL, "
                + "PRIMARY KEY (category_id, template_id))");
        // The date default writes UTC text in the same pattern as DATE_FORMAT, which parseDate
        // reads.
        db.execSQL("CREATE TABLE " + TABLE_TEMPLATES + " ("
                + JsonColumns._ID + " INTEGER PRIMARY KEY, "
                + JsonColumns.JSON + " TEXT NOT NULL, "
                + JsonColumns.DATE + " TEXT NOT NULL DEFAULT (datetime('now')))");
        db.execSQL("CREATE TABLE " + TABLE_DOCS + " ("
                + JsonColumns._ID + " INTEGER PRIMARY KEY, "
                + JsonColumns.JSON + " TEXT NOT NULL, "
                + JsonColumns.DATE + " TEXT NOT NULL DEFAULT (datetime('now')))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Everything here is a cache of server content or local history: start over.
        for (String table : new String[]{TABLE_RECENT, TABLE_FACES, TABLE_CATEGORIES,
                TABLE_CATEGORY_TEMPLATES, TABLE_TEMPLATES, TABLE_DOCS}) {
            // The tables have no foreign keys between them, so the drop order does not matter.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreating after the drops leaves a fresh schema at the new version, with all cached and
        // recent rows gone.
        onCreate(db);
    }

    /**
     * Delegates to Utils.buildContentUri; saveConfig notifies the uris built from table names
     * here.
     */
    public static Uri buildUri(String path) {
        return Utils.buildContentUri(path);
    }

    /**
     * Reads a date column as text: milliseconds (e.g. "1700000000000") or DATE_FORMAT. Null for a
     * missing, empty or malformed date.
     */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) return null;
        // Digit-only text is taken as epoch milliseconds, which matches the recent table's integer
        // date read as a string.
        if (TextUtils.isDigitsOnly(date)) {
            return new Date(Long.parseLong(date));
        }
        // Any other text is parsed as UTC in DATE_FORMAT, and text that fails to parse gives null.
        try {
            return newDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return newDateFormat().format(date);
    }

    /**
     * Builds a new instance on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps digits and format independent of the device locale, and UTC matches SQLite's
     * datetime('now').
     */
    private static SimpleDateFormat newDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Drops the cached server content (e.g. after a language change) and tells every watcher of the
     * database's uris.
     */
    public static void reset(ContentResolver resolver) {
        // The resolver routes this to the provider of CONTENT_URI's authority, and Provider.call
        // handles METHOD_RESET.
        resolver.call(CONTENT_URI, METHOD_RESET, null, null);
    }

    /**
     * The tab or category with the id, as a CategoryModel; null when there is none.
     */
    public Object getTabOrCategory(int id, DeepLinksService.LinkType linkType) {
        // LinkType.Tab reads tab rows; every other link type, including null, reads category rows.
        String kind = linkType == DeepLinksService.LinkType.Tab ? KIND_TAB : KIND_CATEGORY;
        // A null projection selects every column, which ColumnIndex.Category requires. One row is
        // enough because id and kind together form the key.
        Cursor cursor = getReadableDatabase().query(TABLE_CATEGORIES, null,
                CategoryColumns._ID + "=? AND " + CategoryColumns.KIND + "=?",
                new String[]{Integer.toString(id), kind}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? new CategoryModel(cursor, new ColumnIndex.Category(cursor)) : null;
        } finally {
            // Closing in finally releases the cursor whether or not a row was found and even if
            // building the model throws.
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * The category to show a template under: the given one, else the first (by sort order) that
     * holds the template. Null when there is none.
     */
    public CategoryModel findCategory(long templateId, Integer categoryId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        // An explicit category id wins, and this branch does not check the template id against it.
        if (categoryId != null) {
            cursor = db.query(TABLE_CATEGORIES, null,
                    CategoryColumns._ID + "=? AND " + CategoryColumns.KIND + "=?",
                    new String[]{Integer.toString(categoryId), KIND_CATEGORY}, null, null, null, "1");
        } else {
            // Otherwise the join picks, among the categories that hold the template, the one with
            // the lowest sort, which is the earliest in the last saved config.
            cursor = db.rawQuery("SELECT c.* FROM " + TABLE_CATEGORIES + " c JOIN " + TABLE_CATEGORY_TEMPLATES
                            + " ct ON ct.category_id = c." + CategoryColumns._ID
                            + " WHERE ct.template_id=? AND c." + CategoryColumns.KIND + "=?"
                            + " ORDER BY c." + CategoryColumns.SORT + " LIMIT 1",
                    new String[]{Long.toString(templateId), KIND_CATEGORY});
        }
        try {
            return cursor.moveToFirst() ? new CategoryModel(cursor, new ColumnIndex.Category(cursor)) : null;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    public TemplateModel getTemplateById(long id) {
        String json = getJson(TABLE_TEMPLATES, id);
        // Null when the template was never saved; otherwise the stored JSON is turned back into a
        // model by the shared Gson.
        return json == null ? null : RestClient.getGson().fromJson(json, TemplateModel.class);
    }

    /**
     * Keeps a template, replacing an older copy.
     */
    public void saveTemplate(TemplateModel template) {
        ContentValues values = new ContentValues(3);
        values.put(JsonColumns._ID, template.id);
        values.put(JsonColumns.JSON, RestClient.getGson().toJson(template));
        // Records when this copy was written, as UTC text.
        values.put(JsonColumns.DATE, formatDate(new Date()));
        // REPLACE on the _ID key overwrites an older copy. The helper hands back the same database
        // object that saveConfig opened its transaction on, so a call from there joins that
        // transaction.
        getWritableDatabase().insertWithOnConflict(TABLE_TEMPLATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Replaces the effect categories and their templates with the config's, and tells the loaders
     * that watch them.
     */
    public void saveConfig(Context context, Config config) {
        SQLiteDatabase db = getWritableDatabase();
        // If anything below throws, endTransaction runs without setTransactionSuccessful and every
        // delete and insert is rolled back.
        db.beginTransaction();
        try {
            // Only category rows are removed here; tab rows stay.
            db.delete(TABLE_CATEGORIES, CategoryColumns.KIND + "=?", new String[]{KIND_CATEGORY});
            // Every category-template link is cleared and rebuilt from the config, while stored
            // templates stay, even those the config no longer lists.
            db.delete(TABLE_CATEGORY_TEMPLATES, null, null);
            // A null category array still runs the deletes above, which leaves no categories.
            for (int i = 0; config.categories != null && i < config.categories.length; i++) {
                Config.Category category = config.categories[i];
                ContentValues values = new ContentValues();
                values.put(CategoryColumns._ID, category.id);
                values.put(CategoryColumns.KIND, KIND_CATEGORY);
                values.put(CategoryColumns.TITLE, category.title);
                values.put(CategoryColumns.LEGACY_ID, category.legacyId);
                // The index in the config becomes the sort key; for example, the third category
                // gets 2.
                values.put(CategoryColumns.SORT, i);
                // With REPLACE, a category id repeated in the config ends up with the title and
                // sort of its last entry.
                db.insertWithOnConflict(TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // A category without templates gets its row but no links.
                for (TemplateModel template : category.templates != null ? category.templates : new TemplateModel[0]) {
                    saveTemplate(template);
                    values = new ContentValues(2);
                    values.put("category_id", category.id);
                    values.put("template_id", template.id);
                    db.insertWithOnConflict(TABLE_CATEGORY_TEMPLATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent only after the transaction ends; an exception above propagates out of the finally
        // block and skips both notifications.
        context.getContentResolver().notifyChange(buildUri(TABLE_TEMPLATES), null);
        context.getContentResolver().notifyChange(buildUri(TABLE_CATEGORIES), null);
    }

    /**
     * Keeps a composition fetched from the server, replacing an older copy.
     */
    public void saveDoc(CompositionAPI.Doc doc) {
        ContentValues values = new ContentValues(3);
        values.put(JsonColumns._ID, doc.id);
        values.put(JsonColumns.JSON, RestClient.getGson().toJson(doc));
        values.put(JsonColumns.DATE, formatDate(new Date()));
        getWritableDatabase().insertWithOnConflict(TABLE_DOCS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A combo is stored like any other composition.
     */
    public void saveCombo(CompositionAPI.Doc combo) {
        saveDoc(combo);
    }

    /**
     * The templates of a category that are stored here, in template id order.
     */
    public List<TemplateModel> getCategoryTemplates(int categoryId) {
        // The inner join drops links to templates that have no stored JSON.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT t." + JsonColumns.JSON + " FROM " + TABLE_TEMPLATES
                        + " t JOIN " + TABLE_CATEGORY_TEMPLATES + " ct ON ct.template_id = t." + JsonColumns._ID
                        + " WHERE ct.category_id=? ORDER BY t." + JsonColumns._ID,
                new String[]{Integer.toString(categoryId)});
        // Empty when none of the category's templates are stored.
        List<TemplateModel> templates = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the only selected column, the JSON text.
                templates.add(RestClient.getGson().fromJson(cursor.getString(0), TemplateModel.class));
            }
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return templates;
    }

    /**
     * Shared lookup for the JSON tables: the JSON of the first matching row, or null when the id
     * has no row.
     */
    private String getJson(String table, long id) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{JsonColumns.JSON},
                JsonColumns._ID + "=?", new String[]{Long.toString(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * Serves METHOD_RESET for DbHelper.reset; rows are read and written through DbHelper and its
     * sources directly.
     */
    public static class Provider extends ContentProvider {

        /**
         * Set in onCreate, which Android runs before any call on the provider.
         */
        private DbHelper dbHelper;

        @Override
        public boolean onCreate() {
            dbHelper = new DbHelper(getContext());
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (METHOD_RESET.equals(method)) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Clears the docs table; category, template, recent and face rows are not touched
                // here.
                db.delete(TABLE_DOCS, null, null);
                // Observers of CONTENT_URI are told to re-query.
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                return Bundle.EMPTY;
            }
            // Other method names fall to ContentProvider's default, which returns null.
            return super.call(method, arg, extras);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Rows are not served through the provider: query, insert, delete and update all
            // throw.
            throw new UnsupportedOperationException("query " + uri);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("insert " + uri);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("delete " + uri);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("update " + uri);
        }
    }
}
