/*
 * Opens on a processing result, loads the result bitmap and the original photo cropped to match
 * it, and lets the user paint strokes whose brush is shaded with the original, so each stroke
 * reveals the original. load fills MaskView through setImages; until then, touches and Done are
 * ignored. Done renders the strokes onto a copy of the result, writes that copy as a JPEG on a
 * background executor, and returns a ProcessingResultEvent that differs from the incoming one only
 * in its file uri.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Lets the user brush the effect away: painted areas show the original photo again. Done writes
 * the edited image into the results and returns it (RESULT_OK, ResultInfo.EXTRA) as the last
 * result, which the caller moves over its result file.
 */
public class EditMaskActivity extends ToolbarActivity {

    public static final String TAG = UtilsCommon.getTag(EditMaskActivity.class);

    /**
     * The incoming result; all its fields except the local uri are carried over into the saved
     * result.
     */
    public ProcessingResultEvent resultEvent;
    public MaskView maskView;
    /**
     * True while a save is running, so repeated Done taps start only one write.
     */
    public boolean saving;

    /**
     * The template and collage bundles travel in the intent, but this screen only reads the result
     * event back.
     */
    public static Intent createIntent(Context context, ProcessingResultEvent resultEvent, TemplateModel template,
                                      Bundle collage, Bundle extras) {
        Intent intent = new Intent(context, EditMaskActivity.class);
        intent.putExtra(ProcessingResultEvent.EXTRA, resultEvent);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra("EXTRA_COLLAGE", collage);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentBackground(R.color.default_background);
        setTitleResource(R.string.edit_mask_title);
        showNavigationButton(R.drawable.ic_back);
        resultEvent = getIntent().getParcelableExtra(ProcessingResultEvent.EXTRA);
        // With no result there is nothing to edit, so the screen closes before it builds any
        // views.
        if (resultEvent == null || resultEvent.resultUri == null) {
            finish();
            return;
        }
        ViewGroup content = findViewById(R.id.content_frame);
        maskView = new MaskView(this);
        content.addView(maskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        inflateToolbarMenu(R.menu.postprocessing);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener((MenuItem item) -> {
                if (item.getItemId() == R.id.menu_done) {
                    save();
                    return true;
                }
                return false;
            });
        }
        load();
    }

    /** Loads the result and, aligned to it, the cropped original photo. */
    @SuppressLint("StaticFieldLeak")
    public final void load() {
        final Context appContext = getApplicationContext();
        List<CropNRotateModel> cropModels = resultEvent.getCropModels();
        // Only the first crop model is used; with none, original stays null and the screen closes
        // with an error once loading ends.
        final CropNRotateModel cropModel = cropModels.isEmpty() ? null : cropModels.get(0);
        new AsyncTask<Void, Void, Bitmap[]>() {
            Throwable error;

            @Override
            protected Bitmap[] doInBackground(Void... voids) {
                try {
                    // Loaded at its original size, with Glide's disk and memory caches bypassed.
                    Bitmap result = Glide.with(appContext).asBitmap().load(resultEvent.resultUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                    Bitmap original = null;
                    if (cropModel != null) {
                        // The cached copy is preferred; the source uri is used only when the cache
                        // uri is empty.
                        Uri source = UtilsCommon.isEmpty(cropModel.uriPair.cache)
                                ? cropModel.uriPair.source.uri : cropModel.uriPair.cache;
                        // Requested at the result's width and height so its pixels can line up
                        // with the result's when it becomes the brush shader.
                        original = Glide.with(appContext).asBitmap().load(source)
                                .transform(new Crop(cropModel.cropNRotate, false))
                                .submit(result.getWidth(), result.getHeight()).get();
                    }
                    return new Bitmap[]{result, original};
                } catch (Throwable t) {
                    error = t;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                // Once the activity is destroyed, no views are touched and no error is shown.
                if (UtilsCommon.isDestroyed(EditMaskActivity.this)) {
                    return;
                }
                // Without an original there is nothing to paint with; the IllegalStateException
                // covers the case where loading succeeded but there was no crop model.
                if (bitmaps == null || bitmaps[1] == null) {
                    ErrorHandler.showError(EditMaskActivity.this, error != null ? error : new IllegalStateException("No original photo"));
                    finish();
                    return;
                }
                maskView.setImages(bitmaps[0], bitmaps[1]);
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    public final void save() {
        // Ignored while a save is running or before the images have loaded.
        if (saving || maskView.result == null) {
            return;
        }
        saving = true;
        setProgressVisible(true);
        // Rendered on the calling thread; only the compressing and writing happen in the
        // background.
        final Bitmap edited = maskView.render();
        // The timestamp in the name gives each save its own file in the results directory.
        final File out = new File(Utils.getResultsDir(this), "edited_" + System.currentTimeMillis() + ".jpg");
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... voids) {
                OutputStream os = null;
                try {
                    os = new FileOutputStream(out);
                    // Written as JPEG at quality 95; the stream is closed in finally whether or
                    // not compression failed.
                    edited.compress(Bitmap.CompressFormat.JPEG, 95, os);
                    return null;
                } catch (Throwable t) {
                    return t;
                } finally {
                    UtilsCommon.closeSilently(os);
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                if (UtilsCommon.isDestroyed(EditMaskActivity.this)) {
                    return;
                }
                // After a failure, saving is reset so Done can be tapped again.
                saving = false;
                setProgressVisible(false);
                if (error != null) {
                    ErrorHandler.showError(EditMaskActivity.this, error);
                    return;
                }
                // Keeps the same session, kind, remote uri, result id, steps and face flag; only
                // the local uri points at the new file.
                ProcessingResultEvent edited = new ProcessingResultEvent(resultEvent.sessionId, resultEvent.kind,
                        Uri.fromFile(out), resultEvent.remoteUri, resultEvent.resultId, resultEvent.steps,
                        resultEvent.faceFound);
                setResult(RESULT_OK, new Intent().putExtra(ResultInfo.EXTRA, new ResultInfo(edited)));
                finish();
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR);
    }

    /** The result with the brushed areas of the original drawn over it. */
    public static class MaskView extends View {
        public Bitmap result;
        public Bitmap original;
        /**
         * The stroke path is kept in result-bitmap pixels, not view pixels, so the same path draws
         * on screen through matrix and onto the full-size copy in render.
         */
        public final Path path = new Path();
        /**
         * Round caps and joins give stroke ends a round shape; setImages sets the brush's shader
         * to the original photo.
         */
        public final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Matrix matrix = new Matrix();
        /**
         * Maps view touch points back into bitmap coordinates; it is refreshed in updateMatrix.
         */
        public final Matrix inverse = new Matrix();
        public final RectF src = new RectF();
        public final RectF dst = new RectF();

        public MaskView(Context context) {
            super(context);
            brush.setStyle(Paint.Style.STROKE);
            brush.setStrokeCap(Paint.Cap.ROUND);
            brush.setStrokeJoin(Paint.Join.ROUND);
        }

        public void setImages(Bitmap result, Bitmap original) {
            this.result = result;
            this.original = original;
            // CLAMP repeats the original's edge pixels wherever the path reaches beyond it.
            brush.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The stroke is one twentieth of the longer side, for example 96 px for a 1080 by 1920
            // result, and it scales on screen with the bitmap.
            brush.setStrokeWidth(Math.max(result.getWidth(), result.getHeight()) / 20f);
            // A new pair of images starts with no strokes.
            path.reset();
            invalidate();
        }

        /**
         * Fits the result into the view, centered, keeping its aspect ratio: a 1000 by 2000 bitmap
         * in a 500 by 500 view scales by min(0.5, 0.25) = 0.25 to 250 by 500 and is offset (500 -
         * 250) / 2 = 125 px horizontally.
         */
        public final void updateMatrix() {
            src.set(0, 0, result.getWidth(), result.getHeight());
            dst.set(0, 0, getWidth(), getHeight());
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            matrix.invert(inverse);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (result == null) {
                return;
            }
            // Recomputed on every draw so matrix and inverse follow size changes; onTouchEvent
            // uses the inverse from the last draw.
            updateMatrix();
            canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(result, 0, 0, null);
            canvas.drawPath(path, brush);
            canvas.restore();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (result == null) {
                // Before the images load, touches are not consumed.
                return false;
            }
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The lineTo to the same point lets a single tap leave a round dot, through
                    // the round cap.
                    path.moveTo(point[0], point[1]);
                    path.lineTo(point[0], point[1]);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(point[0], point[1]);
                    break;
                // Up and cancel add nothing; the next DOWN starts a new subpath in the same path.
                default:
                    break;
            }
            invalidate();
            return true;
        }

        public Bitmap render() {
            // A mutable ARGB_8888 copy leaves the loaded result unchanged; the path is drawn in
            // bitmap coordinates with no matrix.
            Bitmap out = result.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(out).drawPath(path, brush);
            return out;
        }
    }
}
