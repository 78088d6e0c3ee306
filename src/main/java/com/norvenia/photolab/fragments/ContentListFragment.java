/*
 * Shows a category's templates in a staggered grid, loaded from the local database on a background
 * loader. The category id and model come from the arguments written by createArguments. The
 * adapter is created before the loader starts so onLoadFinished always has something to fill. A
 * tap on a template cell opens the photo chooser for that template and category. Taps on other
 * cells, or while actions are blocked, are ignored.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates of a category that is no feed, in a grid; a tap opens the photo chooser.
 */
public class ContentListFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<List<TemplateModel>> {
    public static final String TAG = UtilsCommon.getTag(ContentListFragment.class);

    public int categoryId;
    public CategoryModel category;
    public RecyclerView recyclerView;
    public TypedContentAdapter contentAdapter;

    /**
     * Writes the keys that onViewCreated reads back: the id under Intent.EXTRA_UID and the
     * category parcelable under CategoryModel.EXTRA.
     */
    public static Bundle createArguments(int categoryId, CategoryModel category) {
        Bundle args = new Bundle();
        args.putInt(Intent.EXTRA_UID, categoryId);
        args.putParcelable(CategoryModel.EXTRA, category);
        return args;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        categoryId = args.getInt(Intent.EXTRA_UID);
        category = args.getParcelable(CategoryModel.EXTRA);

        Context context = requireContext();
        int cols = getResources().getInteger(R.integer.mix_col_num);
        // Column width in pixels, from the screen width split evenly. For example, 1080 px and 3
        // columns give 360 px per cell.
        int cellWidth = getResources().getDisplayMetrics().widthPixels / cols;
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(cols, StaggeredGridLayoutManager.VERTICAL));
        // The adapter is set up with the category feed's adapter id and the combo ad cell layout,
        // so ad cells can sit among the template cells.
        contentAdapter = new TypedContentAdapter(context, Glide.with(this), cellWidth, AdCellFetcher.INSTANCE,
                FeedFragment.FeedType.CATEGORY.getAdapterId(), 0f, AdCellHolder.Layout.COMBO);
        contentAdapter.onItemClickListener = (holder, v) -> {
            // The click is dropped if the fragment is dead or actions are blocked. onUserAction is
            // called only after an activity has actually started.
            if (UtilsCommon.isDead(ContentListFragment.this) || isActionBlocked()) return;
            TypedContent item = contentAdapter.getItem(holder.getAdapterPosition());
            // Non-template cells, such as ads, get no action.
            if (!(item instanceof TemplateModel)) return;
            TemplateModel template = (TemplateModel) item;
            Intent intent = NewPhotoChooserActivity.createLazyIntent(getActivity(), template, categoryId,
                    Settings.isCameraPhotoChooser(context, template));
            // The intent is prepared before it is started, so any extras added there reach the
            // chooser.
            prepareIntent(intent);
            startActivity(intent);
            onUserAction();
        };
        recyclerView.setAdapter(contentAdapter);

        // Started after categoryId is read and the adapter is set, because onCreateLoader and
        // onLoadFinished depend on both.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<List<TemplateModel>> onCreateLoader(int id, @Nullable Bundle args) {
        // Copied into a final local so the background load uses the id as it was when the loader
        // was created.
        final int categoryId = this.categoryId;
        return new AsyncTaskLoader<List<TemplateModel>>(requireContext()) {
            @Override
            public List<TemplateModel> loadInBackground() {
                // Each load opens a new DbHelper and reads the templates for the id on the
                // loader's background thread.
                return new DbHelper(getContext()).getCategoryTemplates(categoryId);
            }

            @Override
            protected void onStartLoading() {
                // Each start forces a new load, so returning to the screen reads the database
                // again instead of reusing earlier results.
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<TemplateModel>> loader, List<TemplateModel> data) {
        if (UtilsCommon.isDead(this) || contentAdapter == null) return;
        // The old count is taken before the items are replaced, so notifyDataChanged can compare
        // the old size with the new one.
        int oldCount = contentAdapter.getItemCount();
        // The result is copied into a List of TypedContent because a List of TemplateModel is not
        // one. Null data leaves the adapter with null items.
        contentAdapter.items = data == null ? null : new ArrayList<TypedContent>(data);
        contentAdapter.notifyDataChanged(oldCount);
    }

    /**
     * Nothing is released on reset, and the adapter keeps its last items.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<List<TemplateModel>> loader) {
    }
}
