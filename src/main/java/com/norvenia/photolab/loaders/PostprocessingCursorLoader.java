/*
 * Reads the effect templates of one postprocessing tab from the local database and parses them
 * into TemplateModel objects, capped by the tab's effect count. openCursor runs the join query and
 * wraps the cursor so changes to the templates or categories tables reach the loader.
 * convertCursor then walks the rows in order, parsing each JSON and dropping templates that cannot
 * be used.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The effects of one postprocessing tab: the templates of the category with the tab's legacy id,
 * in the category's order. Without faces (faceFlags 0) face effects are left out; the list is cut
 * to the tab's effect count for the sources.
 */
public class PostprocessingCursorLoader extends BasicCursorDataLoader<List<TemplateModel>> {

    public final Postprocessing.Kind kind;
    public final PostprocessingTab tab;
    public final int sourceCount;
    public final int faceFlags;
    public final boolean sourceParams;

    public PostprocessingCursorLoader(Context context, Postprocessing.Kind kind, PostprocessingTab tab,
                                      int sourceCount, int faceFlags, boolean sourceParams) {
        super(context);
        this.kind = kind;
        this.tab = tab;
        this.sourceCount = sourceCount;
        this.faceFlags = faceFlags;
        this.sourceParams = sourceParams;
    }

    @Override
    public CompatCursor openCursor() {
        // rawQuery does not accept null bind arguments, so a null tab or legacy id is bound as an
        // empty string instead.
        String legacyId = tab == null ? "" : tab.legacyId;
        // Joins templates to categories through the category_templates link table and sorts by the
        // link rows' rowid, so templates come in the order they were linked.
        Cursor cursor = new DbHelper(getContext()).getReadableDatabase().rawQuery(
                "SELECT t." + DbHelper.JsonColumns.JSON + " FROM " + DbHelper.TABLE_TEMPLATES + " t"
                        + " JOIN " + DbHelper.TABLE_CATEGORY_TEMPLATES + " ct ON ct.template_id = t." + DbHelper.JsonColumns._ID
                        + " JOIN " + DbHelper.TABLE_CATEGORIES + " c ON c." + DbHelper.CategoryColumns._ID + " = ct.category_id"
                        + " WHERE c." + DbHelper.CategoryColumns.LEGACY_ID + "=?"
                        + " ORDER BY ct.rowid",
                new String[]{legacyId == null ? "" : legacyId});
        // Notifications on either the templates or the categories uri mark this cursor's content
        // as changed.
        return new CompatCursor(cursor, getContext().getContentResolver(), Arrays.asList(
                DbHelper.buildUri(DbHelper.TABLE_TEMPLATES), DbHelper.buildUri(DbHelper.TABLE_CATEGORIES)));
    }

    @Override
    public List<TemplateModel> convertCursor(Cursor cursor) {
        // The cap depends on both the source count and the face flags; a max of 0 gives an empty
        // list without parsing any row.
        int max = PostprocessingTab.getEffectListProps(tab, sourceCount).getCount(faceFlags);
        List<TemplateModel> templates = new ArrayList<>();
        // The size check stops once max templates are kept; skipped rows do not count toward it.
        while (cursor.moveToNext() && templates.size() < max) {
            TemplateModel template = RestClient.getGson().fromJson(cursor.getString(0), TemplateModel.class);
            // Rows whose JSON parses to null are skipped, and with no faces, templates that need
            // face detection are dropped too.
            if (template == null || (faceFlags == 0 && template.faceDetection)) continue;
            templates.add(template);
        }
        return templates;
    }
}
