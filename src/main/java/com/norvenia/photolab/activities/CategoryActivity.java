/*
 * Displays one category passed as the Parcelable "category" extra, and finishes at once if it is
 * missing. It sets the localized title, turns off ads, and fills content_frame with a feed or a
 * content-list fragment according to isFeedScreen. A theme loader then restyles the toolbar
 * whenever the activity is still available. The buy menu item starts the purchase flow with the
 * "navbarbut" source.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CategoryActivityPortrait;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.loaders.ThemeLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A ToolbarActivity that simply displays a Models Category
 */

public class CategoryActivity extends ToolbarActivity implements Toolbar.OnMenuItemClickListener {

    public static Intent getStartIntent(Context context, CategoryModel category) {
        // The intent targets the portrait subclass while Utils.isPortraitOnly holds.
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CategoryActivityPortrait.class : CategoryActivity.class);
        // The key must match the getParcelableExtra call in onCreate.
        intent.putExtra("category", category);
        return intent;
    }

    @Override
    public void showInitialTitle() {
        // Category screens show a back icon in place of the default title.
        showNavigationButton(R.drawable.ic_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentBackground(R.color.default_background);

        Intent intent = getIntent();
        CategoryModel categoryModel = intent.getParcelableExtra("category");
        // Without a category, the activity finishes before any fragment or loader is set up.
        if (categoryModel == null) {
            finish();
            return;
        }
        final CategoryModel category = categoryModel;

        clearTitleDrawable();
        setToolbarTitle(LocalizedString.getLocalized(this, category.title), 0);
        getApplicationContext();
        setAdsEnabled(false);

        final Fragment fragment;
        final String fragmentTag;
        boolean isFeed = category.isFeedScreen();

        // After re-creation the restored fragment is already in the container. The instanceof
        // checks leave the fragment null so no second one is added; the theme loader still starts.
        FragmentManager fm = getSupportFragmentManager();
        Fragment oldFragment = fm.findFragmentById(R.id.content_frame);

        // The transaction is begun in every case but committed only when a new fragment was built.
        FragmentTransaction trn = fm.beginTransaction();
        if (isFeed) {
            if (oldFragment instanceof FeedFragment) {
                // the feed fragment is already shown
                fragment = null;
                fragmentTag = null;
            } else {
                fragment = new FeedFragment();
                fragment.setArguments(FeedFragment.categoryArguments((int) category.id, category.legacyId));
                fragmentTag = FeedFragment.TAG;
            }
        } else {
            if (oldFragment instanceof ContentListFragment) {
                // the content list fragment is already shown
                fragment = null;
                fragmentTag = null;
            } else {
                Bundle fragmentArguments = ContentListFragment.createArguments((int) category.id, category);
                fragment = new ContentListFragment();
                fragment.setArguments(fragmentArguments);
                fragmentTag = ContentListFragment.TAG;
            }
        }

        if (fragment != null) {
            // replace removes whatever fragment of the other type sits in the container.
            trn.replace(R.id.content_frame, fragment, fragmentTag);
            trn.commit();
        }

        LoaderManager lm = LoaderManager.getInstance(this);
        // With a fixed id, initLoader reuses an existing loader after re-creation and hands back
        // its cached theme without loading again.
        lm.initLoader(89230, null,
                new LoaderManager.LoaderCallbacks<ToolbarTheme>() {
                    @NonNull
                    @Override
                    public Loader<ToolbarTheme> onCreateLoader(int id, @Nullable Bundle args) {
                        // The loader gets the application context, so it holds no reference to
                        // this activity.
                        Context applicationContext = getApplicationContext();
                        int categoryId = (int) category.id;
                        String legacyId = category.legacyId;
                        return new ThemeLoader(applicationContext, 2300000, categoryId);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<ToolbarTheme> loader, @Nullable ToolbarTheme theme) {
                        // The load can finish while the activity is finishing, so the theme is
                        // applied only while it is still available.
                        if (!UtilsCommon.isUnavailable(CategoryActivity.this)) {
                            applyTheme(theme);
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<ToolbarTheme> loader) {
                        //no op
                    }
                }
        );

    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_content_container_with_loader;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the buy item on an available activity, which reports the press as
        // handled.
        if (UtilsCommon.isUnavailable(this)) {
            return false;
        }
        if (item != null && item.getItemId() == R.id.buy && !UtilsCommon.isUnavailable(this)) {
            startBuyPro("navbarbut");
            return true;
        }
        return false;
    }

}
