package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

/**
 * The result image with its stickers. The collage state (the image uri and the saved state of
 * every sticker) goes to and from a Bundle, which is what screens hand to each other and what
 * Share renders into a file.
 */
public class CollageView extends StickersImageView {

    public IAsyncImageLoader imageLoader;
    public Uri imageUri;
    public ImageView overlay;

    public CollageView(Context context) {
        super(context);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoader(IAsyncImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        for (StickerDrawable sticker : stickers) {
            sticker.setImageLoader(imageLoader);
        }
    }

    /** Loads the main image; null clears it. */
    public void setImageUri(Uri uri) {
        this.imageUri = uri;
        if (uri == null) {
            setImageDrawable(null);
            return;
        }
        if (imageLoader == null) {
            setImageURI(uri);
            return;
        }
        imageLoader.load(uri, null, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onPlaceholder(Uri loadedUri, Drawable drawable) {
                if (loadedUri.equals(imageUri)) {
                    setImageDrawable(drawable);
                }
            }

            @Override
            public boolean handleBitmap(Uri loadedUri, Bitmap bitmap) {
                return !loadedUri.equals(imageUri);
            }

            @Override
            public void onBitmapLoaded(Uri loadedUri, Bitmap bitmap) {
                setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                onImageLoaded(bitmap);
            }

            @Override
            public void onDrawableLoaded(Uri loadedUri, Drawable drawable) {
                if (loadedUri.equals(imageUri)) {
                    setImageDrawable(drawable);
                    if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                        ((pl.droidsonroids.gif.GifDrawable) drawable).start();
                    }
                    onImageLoaded(null);
                }
            }
        });
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /** Gives the watermark the image it sits on, for its style and blur. */
    public void onImageLoaded(Bitmap bitmap) {
        WatermarkStickerDrawable watermark = findAnyWatermark();
        if (watermark != null && getDrawable() != null) {
            watermark.setDrawable(getDrawable(), imageUri);
        }
        updateImageRect();
        invalidate();
    }

    public final WatermarkStickerDrawable findAnyWatermark() {
        for (StickerDrawable sticker : stickers) {
            if (sticker instanceof WatermarkStickerDrawable) {
                return (WatermarkStickerDrawable) sticker;
            }
        }
        return null;
    }

    @Override
    public void addSticker(StickerDrawable sticker) {
        if (sticker != null && imageLoader != null && sticker.imageLoader == null) {
            sticker.setImageLoader(imageLoader);
        }
        super.addSticker(sticker);
        if (sticker instanceof WatermarkStickerDrawable && getDrawable() != null) {
            ((WatermarkStickerDrawable) sticker).setDrawable(getDrawable(), imageUri);
        }
    }

    /** The watermark sticker that shows a watermark, or null. */
    public WatermarkStickerDrawable getWatermarkSticker() {
        return WatermarkStickerDrawable.findWatermarkDrawable(stickers);
    }

    public void addTextModels(ArrayList<Bundle> textModels) {
        if (textModels == null) {
            return;
        }
        for (Bundle model : textModels) {
            StickerDrawable sticker = StickerDrawable.fromState(getContext(), model, imageLoader);
            if (sticker != null) {
                addSticker(sticker);
            }
        }
    }

    /** Drops the focus, so no frame or enlarged sticker is saved. */
    public void prepareForSave() {
        setFocusedSticker(null);
    }

    public void saveState(Bundle bundle) {
        putImageUri(bundle, imageUri);
        ArrayList<Bundle> states = new ArrayList<>(stickers.size());
        for (StickerDrawable sticker : stickers) {
            states.add(sticker.saveState());
        }
        bundle.putParcelableArrayList(EXTRA_STICKERS, states);
    }

    /** Restores the image and the stickers saved by saveState. */
    public void loadFromBundle(Bundle bundle) {
        clearStickers();
        if (bundle == null) {
            return;
        }
        ArrayList<Bundle> states = bundle.getParcelableArrayList(EXTRA_STICKERS);
        if (states != null) {
            for (Bundle state : states) {
                addSticker(StickerDrawable.fromState(getContext(), state, imageLoader));
            }
        }
        Uri uri = getImageUri(bundle);
        if (uri != null) {
            setImageUri(uri);
        }
    }

    /**
     * Lays the overlay exactly over the shown image, so that it can be faded in for a before and
     * after comparison.
     */
    public void attachOverlay(ImageView overlay) {
        this.overlay = overlay;
        RectF rect = updateImageRect();
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        overlay.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams lp = overlay.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams && overlay.getParent() == getParent()) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = Math.round(rect.width());
            mlp.height = Math.round(rect.height());
            mlp.leftMargin = getLeft() + Math.round(rect.left);
            mlp.topMargin = getTop() + Math.round(rect.top);
            overlay.setLayoutParams(mlp);
        }
    }

    /** Whether a collage bundle carries stickers that must be rendered over the image. */
    public static boolean hasCollage(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        ArrayList<Bundle> states = bundle.getParcelableArrayList(EXTRA_STICKERS);
        return !UtilsCommon.isEmpty(states);
    }

    /** The saved text stickers of a collage bundle, or null when it has none. */
    public static ArrayList<Bundle> extractTextModels(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        ArrayList<Bundle> states = bundle.getParcelableArrayList(EXTRA_STICKERS);
        if (states == null) {
            return null;
        }
        ArrayList<Bundle> texts = new ArrayList<>();
        for (Bundle state : states) {
            if (StickerDrawable.getKind(state) == StickerKind.Text) {
                texts.add(state);
            }
        }
        return texts.isEmpty() ? null : texts;
    }

    /** A collage bundle of just the given text stickers, or null when there are none. */
    public static Bundle textModelsToBundle(ArrayList<Bundle> textModels) {
        if (UtilsCommon.isEmpty(textModels)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_STICKERS, new ArrayList<>(textModels));
        return bundle;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (overlay != null && visibility != View.VISIBLE) {
            overlay.setVisibility(visibility);
        }
    }
}
