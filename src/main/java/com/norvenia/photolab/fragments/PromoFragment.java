/*
 * Shows one promo, loaded by a PromoLoader for a content id from the fragment arguments: a message
 * while loading, an image fetched with Glide, and an action view whose click opens a pro upgrade,
 * a URL or another app. onViewCreated reads the id, shows the message and starts the loader.
 * onLoadFinished then either shows an error icon or starts the image request and wires the click
 * handler. scaleTypeListener hides the message once the image request ends, whether it succeeds or
 * fails. contentId is shared by loader creation and click analytics, so it must be set before
 * initLoader runs.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.loaders.PromoLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import pl.droidsonroids.gif.GifDrawable;

public class PromoFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, LoaderManager.LoaderCallbacks<PromoLoader.PromoModel> {

    public static final String TAG = UtilsCommon.getTag(PromoFragment.class);

    /**
     * A fixed id lets initLoader hand back the existing loader when the view is recreated, instead
     * of loading again.
     */
    private static final int LOADER_ID = 21974;

    private static final String ARG_CONTENT_ID = "content_id";

    /**
     * Stays -1 when there are no arguments or the key is missing. It is set in onViewCreated and
     * read by onCreateLoader and the click handler.
     */
    public int contentId;

    public View actionView;
    public TextView messageView;
    public ImageView imageView;

    /**
     * Returns only the argument bundle, not a fragment. It takes effect only once it is set as
     * this fragment's arguments; otherwise onViewCreated falls back to -1.
     */
    public static Bundle newInstance(int contentId) {
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_ID, contentId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionView = view.findViewById(android.R.id.button1);
        messageView = view.findViewById(android.R.id.text1);
        imageView = view.findViewById(R.id.primary_image);

        Bundle args = getArguments();
        contentId = args != null ? args.getInt(ARG_CONTENT_ID, -1) : -1;

        // The message stays visible until the image request finishes or the loader returns null.
        setTextVisible(true);

        // onCreateLoader is called only if no loader with LOADER_ID exists yet. Otherwise the
        // existing loader is reused and its last result is delivered again.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onPageUnselected() {

    }

    @Override
    public Loader<PromoLoader.PromoModel> onCreateLoader(final int id, final Bundle args) {
        // The loader captures contentId when it is created, so a later change to contentId does
        // not reach a reused loader.
        PromoLoader loader = new PromoLoader(getContext(), contentId);
        loader.hashCode();
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<PromoLoader.PromoModel> loader, final PromoLoader.PromoModel data) {

        // Results can arrive after the fragment has died, and touching views or Glide.with(this)
        // is skipped then.
        if (UtilsCommon.isFragmentDead(this)) {
            return;
        }

        final PromoLoader.PromoModel model = data;
        // For a null model, clearing imageView cancels any pending request so a late image cannot
        // replace the error icon. The action view gets no click listener in this branch.
        if (model == null) {
            setTextVisible(false);
            Glide.with(this)
                    .clear(imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.ic_error_gray_large);
        } else {
            final Uri uri = Utils.parseUri(model.imageUrl);
            String extension = MimeTypeMap.getFileExtensionFromUrl(model.imageUrl);
            if (!ShareHelper.isGifExtension(extension)) {
                // Static images: DATA caches the source bytes on disk, and dontAnimate skips the
                // transition into imageView.
                Glide.with(this)
                        .asBitmap()
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                        .priority(Priority.HIGH)
                        .error(R.drawable.ic_error_gray_large)
                        .listener(scaleTypeListener)
                        .into(imageView);
            } else {
                // A custom target is needed because a GifDrawable only animates after it is
                // started.
                Glide.with(this)
                        .as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.ic_error_gray_large)
                        .listener(scaleTypeListener)
                        .into(new ImageViewTarget<GifDrawable>(imageView) {
                            @Override
                            public void setResource(GifDrawable resource) {
                                // Glide may deliver after the fragment dies; the drawable is set
                                // and started only while it is alive.
                                if (!UtilsCommon.isFragmentDead(PromoFragment.this)) {
                                    view.setImageDrawable(resource);
                                    GlideUtils.startAnimatable(view);
                                }
                            }
                        });
            }

            // The listener captures this model; each new load result replaces it.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isFragmentDead(PromoFragment.this)) {
                        return;
                    }

                    // contentId is reported as a string, so 7 is sent as "7".
                    Activity context = getActivity();

                    AnalyticsEvent.tabClick(
                            context,
                            "house_ad_tab",
                            Integer.toString(contentId),
                            null,
                            null);

                    // Order of choice: a pro SKU with in-app purchase enabled starts the upgrade,
                    // but only when the host is a BaseActivity. Otherwise, an empty packageName
                    // opens model.url. Otherwise, the installed app is launched, or the market
                    // page is opened if it has no launch intent.
                    try {

                        if (!TextUtils.isEmpty(model.proSku) && Settings.isGoProInAppEnable(context)) {
                            if (context instanceof BaseActivity) {
                                ((BaseActivity) context).startProUpgrade(model.proSku, null, "proeffect");
                            }
                        } else if (TextUtils.isEmpty(model.packageName)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Utils.parseUri(model.url)));
                        } else {
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(model.packageName);
                            if (intent == null) {
                                intent = BuildConfig.MARKET.getMarketIntent(context, model.packageName, "banner", "house_tab");
                            }

                            startActivity(intent);
                        }

                    } catch (Throwable tr) {
                        // Any failure to start the chosen action is only logged, and the click has
                        // no other effect.
                        Log.e(TAG, "house_tab click", tr);
                    }
                }
            });

        }
    }

    /**
     * Shared by both image requests. The two scale types are passed to the base listener, which
     * the super calls use. Returning false lets Glide still put the resource or the error drawable
     * into the target.
     */
    public final GlideUtils.ScaleTypeRequestListener scaleTypeListener = new GlideUtils.ScaleTypeRequestListener(ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER) {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            PromoFragment.this.setTextVisible(false);
            super.onLoadFailed(e, model, target, isFirstResource);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            PromoFragment.this.setTextVisible(false);
            super.onResourceReady(resource, model, target, dataSource, isFirstResource);
            return false;
        }
    };

    /**
     * Called from Glide callbacks that can arrive after the fragment dies, so it checks first.
     * GONE removes the message from layout instead of leaving a blank space.
     */
    public final void setTextVisible(boolean visible) {
        if (UtilsCommon.isFragmentDead(this)) {
            return;
        }
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(final Loader<PromoLoader.PromoModel> loader) {

    }
}
