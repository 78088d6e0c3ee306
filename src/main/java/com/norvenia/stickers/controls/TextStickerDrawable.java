/*
 * Draws a text sticker: the text and color come from the constructor, setText or the saved bundle,
 * and draw sizes the font from the bounds' pixel height, shrinks it to fit the width, centers the
 * line and paints a dark outline and then the fill. saveState adds text and color to the base
 * bundle, and the bundle constructor reads them back.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvenia.stickers.models.StickerKind;

/**
 * A line of text fitted into the sticker bounds, drawn with a thin dark outline so it reads on
 * any image.
 */
public class TextStickerDrawable extends StickerDrawable {

    /**
     * A sticker-scheme uri, so ImageStickerDrawable-style loading treats it as built-in content.
     */
    public static final Uri TEXT_URI = Uri.parse("sticker://text");

    /**
     * Null or empty text draws nothing.
     */
    public String text;
    public int textColor = Color.WHITE;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds = new Rect();

    public TextStickerDrawable(Context context, String text) {
        super(context, TEXT_URI);
        this.text = text;
        // A new text goes to the lower middle of the image.
        stickerBounds.set(0.1f, 0.75f, 0.9f, 0.9f);
    }

    public TextStickerDrawable(Context context, Bundle state) {
        super(context, state);
        this.text = state.getString("text");
        // A missing color falls back to white, as for a new sticker.
        this.textColor = state.getInt("text_color", Color.WHITE);
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.Text;
    }

    public void setText(String text) {
        this.text = text;
        notifyChanged(1);
    }

    @Override
    public void draw(Canvas canvas, Matrix unzoomMatrix, Matrix zoomAndPanMatrix, PointF imageSize) {
        if (TextUtils.isEmpty(text) || imageSize == null || imageSize.x <= 0 || imageSize.y <= 0) {
            return;
        }
        // The text is laid out in pixels, so the unit square is scaled back to the image size.
        float left = stickerBounds.left * imageSize.x;
        float top = stickerBounds.top * imageSize.y;
        float width = stickerBounds.width() * imageSize.x;
        float height = stickerBounds.height() * imageSize.y;
        if (width <= 0 || height <= 0) {
            return;
        }
        canvas.save();
        // Undone by the restore at the end, so later stickers still get the unit-square canvas.
        canvas.scale(1f / imageSize.x, 1f / imageSize.y);

        // The font starts at 80% of the box height: a box 0.15 high on a 1000 px image is 150 px,
        // giving 120 px text.
        textPaint.setTextSize(height * 0.8f);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float textWidth = textPaint.measureText(text);
        // Too wide: the size is scaled by width/textWidth, e.g. 500 px of text in a 400 px box
        // shrinks by 0.8, and the bounds and width are measured again at the new size.
        if (textWidth > width) {
            textPaint.setTextSize(textPaint.getTextSize() * width / textWidth);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            textWidth = textPaint.measureText(text);
        }
        float x = left + (width - textWidth) / 2f;
        // textBounds spans the glyph ink, so half its height added to the box middle and minus its
        // bottom gives the baseline that centers the ink vertically.
        float y = top + (height + textBounds.height()) / 2f - textBounds.bottom;

        textPaint.setAlpha(paint.getAlpha());
        textPaint.setStyle(Paint.Style.STROKE);
        // The outline is at least 1 px wide and 1/12 of the text size, in black at half the
        // sticker alpha.
        textPaint.setStrokeWidth(Math.max(1f, textPaint.getTextSize() / 12f));
        textPaint.setColor(Color.argb(paint.getAlpha() / 2, 0, 0, 0));
        canvas.drawText(text, x, y, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        // setColor replaced the alpha with the color's own, so the sticker alpha is applied again.
        textPaint.setAlpha(paint.getAlpha());
        canvas.drawText(text, x, y, textPaint);
        canvas.restore();
    }

    @Override
    public Bundle saveState() {
        Bundle state = super.saveState();
        state.putString("text", text);
        state.putInt("text_color", textColor);
        return state;
    }
}
