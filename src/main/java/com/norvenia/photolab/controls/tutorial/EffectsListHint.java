/*
 * Shows a popup hint over an effects list item: a title, the model's original and result images
 * side by side above the item, and an enlarged copy of the item's thumbnail. showPopup reads the
 * anchor's window position and passes it to the constructor. The constructor converts the item's
 * position to popup coordinates, fits the two image frames into the space above the item by their
 * combined aspect ratio, and positions the dialog frame once layout gives its height. The
 * thumbnail copy is placed over the item, loaded with Glide as a GIF or a bitmap, and animated by
 * animateScale when a drawable arrives. loadThumbnail and setSize serve the two preview images and
 * their frames.
 */
package com.norvenia.photolab.controls.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import pl.droidsonroids.gif.GifDrawable;

@SuppressLint("ViewConstructor")
public class EffectsListHint extends FrameLayout {

    /**
     * Extra pixels, 14dp, added to both the width and height of the thumbnail copy.
     */
    public static final int extraSize = UtilsCommon.dpToPx(14);

    /**
     * Builds the hint content and shows it in a focusable popup as wide as the window and as tall
     * as the anchor, at the bottom of the anchor's window. The caller receives the popup so it can
     * dismiss it.
     */
    public static PopupWindow showPopup(RequestManager glideRequestManager, View anchorView, View parent, TemplateModel model) {

        int[] loc = new int[2];
        anchorView.getLocationInWindow(loc);
        // The anchor's top in window coordinates. The constructor subtracts it so positions become
        // relative to the popup's top.
        int yOffset = loc[1];

        Context context = parent.getContext();

        EffectsListHint popupContent = new EffectsListHint(context, glideRequestManager, parent, model, yOffset);
        PopupWindow popupWindow = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, anchorView.getHeight(), true);

        // A 40% black background dims everything behind the hint inside the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
        popupWindow.setAnimationStyle(R.style.fade_animation);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM , 0, 0);

        return popupWindow;
    }

    public EffectsListHint(Context context, RequestManager glideRequestManager, View dialogParent, TemplateModel model, int yOffset) {
        super(context);

        View rootView = inflate(context, R.layout.effects_list_hint, this);
        setId(R.id.tutorial_root);

        TextView title = (TextView) rootView.findViewById(R.id.effects_list_hint_title);
        // An empty title hides the view rather than leaving a blank line.
        if (TextUtils.isEmpty(model.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(LocalizedString.getLocalized(context, model.title));
        }

        ImageView itemThumb = (ImageView) rootView.findViewById(R.id.itemImage);

        int[] loc = new int[2];
        dialogParent.getLocationInWindow(loc);
        // Converts the item's window position to popup coordinates, so loc[1] becomes the space
        // from the popup's top down to the item.
        loc[1] -= yOffset;

        Point phoneSize = UtilsCommon.getDisplaySize(context);
        final View dialogFrame = rootView.findViewById(R.id.effects_list_hint_dialog_frame);
        ProgressBar originalProgress = (ProgressBar) rootView.findViewById(R.id.effects_list_hint_original_progress);
        Utils.tintProgressBar(originalProgress, R.color.effects_list_hint_progress_color);
        ProgressBar resultProgress = (ProgressBar) rootView.findViewById(R.id.effects_list_hint_result_progress);
        Utils.tintProgressBar(resultProgress, R.color.effects_list_hint_progress_color);

        //-- calculate image frames size
        View divider = rootView.findViewById(R.id.effects_list_hint_divider);
        int dividerW = divider.getWidth();

        // Width available for both images: the screen width less the frame's horizontal padding
        // and the divider.
        int imageFrameWidth = phoneSize.x - dialogFrame.getPaddingLeft() - dialogFrame.getPaddingRight() - dividerW;
        // Height available above the item: the item's top less the frame's vertical padding and
        // the title's current height.
        int imageFrameHeight = loc[1] - dialogFrame.getPaddingTop() - title.getHeight() - dialogFrame.getPaddingBottom();

        // The aspects act as width over height, since height times an aspect gives a frame width
        // below. Their sum is the combined width of both images at height 1.
        float originalAspectRatio = Utils.normalizeAspect(model.originalAspect);
        float sumAspectRatio = originalAspectRatio + Utils.normalizeAspect(model.resultAspect);
        // Fits both images to the available width; if that is too tall, fits them to the available
        // height and narrows the width instead. For example, with both aspects 1, a 1000 px width
        // and no divider give height 500. If only 400 px are available, height becomes 400 and
        // width 800.
        int height = (int) ((imageFrameWidth - dividerW) / sumAspectRatio);
        if (height > imageFrameHeight) {
            imageFrameWidth = (int) (imageFrameHeight * sumAspectRatio) + dividerW;
            height = imageFrameHeight;
        }

        //position dialog frame above the item, centered horizontally
        final int contentWidth = imageFrameWidth;
        // Captured for the listener, which runs after layout, when the dialog frame's own height
        // is known.
        final int finalY = loc[1];
        ViewTreeObserver vto = dialogFrame.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams lp = dialogFrame.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        // Places the frame's bottom edge at the item's top.
                        mlp.topMargin = finalY - dialogFrame.getHeight();
                        // Subtraction binds tighter than the shift, so the whole leftover width is
                        // halved to center the frame. For example, (1080 - 800 - 40) >> 1 = 120.
                        mlp.leftMargin = phoneSize.x - contentWidth - dialogFrame.getPaddingLeft() - dialogFrame.getPaddingRight() >> 1;
                        dialogFrame.setLayoutParams(mlp);
                    }
                    // Removing the listener after its first run sets the margins only once.
                    Utils.removeOnGlobalLayoutListener(dialogFrame, vto, this);
                }
            });
        }

        final int finalImageFrameW = imageFrameWidth;
        final int finalImageFrameH = height;
        setSize(rootView.findViewById(R.id.effects_list_hint_image_frame), finalImageFrameW, finalImageFrameH);

        // The original frame takes height times its aspect. The result frame gets the remaining
        // width after the divider, so together they fill the image frame.
        int originalW = (int) (height * originalAspectRatio);
        setSize(rootView.findViewById(R.id.effects_list_hint_original_frame), originalW, finalImageFrameH);
        ImageView originalImageView = (ImageView) rootView.findViewById(R.id.effects_list_hint_original_image);
        loadThumbnail(glideRequestManager, model.originalUrl, originalImageView);

        setSize(rootView.findViewById(R.id.effects_list_hint_result_frame), finalImageFrameW - dividerW - originalW, finalImageFrameH);
        ImageView resultImageView = (ImageView) rootView.findViewById(R.id.effects_list_hint_result_image);
        loadThumbnail(glideRequestManager, model.resultUrl, resultImageView);

        //-- set animation params
        final int finalIconWidth = dialogParent.getWidth();
        final int finalIconHeight = dialogParent.getHeight();
        // The copy starts extraSize larger than the item on both axes, and scale maps it back to
        // the item's width. For example, a 200 px item with a 28 px extra gives 228 px and a scale
        // of about 0.877, applied to both axes.
        int currentIconWidth = finalIconWidth + extraSize;
        int currentIconHeight = finalIconHeight + extraSize;
        final float scale = (float) finalIconWidth / currentIconWidth;
        ViewGroup.LayoutParams lp = itemThumb.getLayoutParams();
        if(lp != null) {
            lp.width = currentIconWidth;
            lp.height = currentIconHeight;
            // Shifting by half the extra keeps the enlarged copy centered over the item.
            if(lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)lp).leftMargin = loc[0] - ((currentIconWidth - finalIconWidth) >> 1);
                ((ViewGroup.MarginLayoutParams)lp).topMargin = loc[1] - ((currentIconHeight - finalIconHeight) >> 1);
            }
            itemThumb.setLayoutParams(lp);
        }

        String url = model.getThumbnailUrl(context);

        Uri uri = Utils.toUri(url);

        // URLs whose file extension marks a GIF are decoded as animated drawables; all others load
        // as bitmaps.
        if (ShareHelper.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(url))) {// gif
            glideRequestManager.as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.image_error_placeholder)
                    .into(new ImageViewTarget<GifDrawable>(itemThumb) {
                        @Override
                        protected void setResource(GifDrawable gif) {
                            // A view that UtilsCommon.isInvalid rejects is left alone, so a late
                            // load does not touch it.
                            if (!UtilsCommon.isInvalid(this.view)) {
                                view.setImageDrawable(gif);
                                // The GIF animation starts, and the copy grows from item size,
                                // only when a non-null drawable is delivered.
                                if (gif != null) {
                                    com.norvenia.photolab.utils.glide.GlideUtils.startAnimatable(view);
                                    animateScale(view, scale);
                                }
                            }
                        }
                    });
        } else {
            // override with a single value requests the bitmap at s by s pixels.
            final int s = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
            GlideUtils.load(glideRequestManager, uri)
                    .apply(UtilsCommon.glideOption(context))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .error(R.drawable.image_error_placeholder)
                    .override(s)
                    .into(new BitmapImageViewTarget(itemThumb) {
                        @Override
                        public void setDrawable(Drawable res) {
                            // Same late-load guard as the GIF branch. Any non-null drawable set
                            // here, including the error placeholder, also starts the grow
                            // animation.
                            if (UtilsCommon.isInvalid(view)) return;

                            view.setImageDrawable(res);
                            if (res != null) {
                                animateScale(view, scale);
                            }
                        }
                    });
        }
        setWillNotDraw(false);
    }

    /**
     * GIF URLs become animated drawables that are started once set. Other URLs load center-cropped
     * with no crossfade. Both branches cache the fetched source data on disk.
     */
    public static void loadThumbnail(RequestManager glideRequestManager, String url, ImageView originalImageView) {
        Uri originalUri = Utils.toUri(url);
        if (ShareHelper.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(url))) {// gif
            glideRequestManager.as(GifDrawable.class)
                    .load(originalUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(new ImageViewTarget<GifDrawable>(originalImageView) {
                        @Override
                        protected void setResource(GifDrawable gif) {
                            if (!UtilsCommon.isInvalid(this.view)) {
                                view.setImageDrawable(gif);
                                com.norvenia.photolab.utils.glide.GlideUtils.startAnimatable(view);
                            }
                        }
                    });
        } else {
            GlideUtils
                    .load(glideRequestManager, originalUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .dontAnimate()
                    .into(originalImageView);
        }
    }

    /**
     * Applies the given scale at once, then animates back to full size over 1000 ms, slowing
     * toward the end. A scale below 1 therefore makes the view grow.
     */
    public static void animateScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.animate().scaleX(1).scaleY(1).setDuration(1000).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Sets a fixed pixel size. A view without layout params is left unchanged.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp != null) {
            lp.width = width;
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }

}
