/*
 * Keeps clickable, colored spans on every hashtag of one TextView. handle() moves the watcher from
 * any previously handled view to the new one, forces a spannable buffer and paints the current
 * text. After each edit, the watcher removes every old tag span and tags the whole text again. The
 * spans draw in the given color without underline and report clicks to the listener when there is
 * one.
 */
package com.norvenia.photolab.utils.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colors the #hashtags of a text view while it is edited; with a listener they can be clicked.
 */
public class HashTagHelper {

    /**
     * A tag is '#' followed by one or more letters, digits or underscores of any script. For
     * example, in "hi #café_2!" the match is "#café_2", while a lone "#" or "# x" matches nothing.
     */
    public static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    private final int color;
    private final OnHashTagClickListener listener;
    /**
     * Only one view is handled at a time. handle() replaces it and detaches the watcher from the
     * old one.
     */
    private TextView textView;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            applySpans(s);
        }
    };

    public HashTagHelper(int color, OnHashTagClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    public void handle(TextView textView) {
        if (this.textView != null) {
            this.textView.removeTextChangedListener(watcher);
        }
        this.textView = textView;
        textView.addTextChangedListener(watcher);
        // Setting the text again as SPANNABLE lets getText return a Spannable, so spans can be set
        // on it.
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        if (listener != null) {
            // LinkMovementMethod routes taps to ClickableSpans, and without it onClick never
            // fires. It is set only when there is a listener to report to.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (textView.getText() instanceof Spannable) {
            applySpans((Spannable) textView.getText());
        }
    }

    private void applySpans(Spannable text) {
        // Removing the old spans first keeps spans from piling up on each edit and drops the spans
        // of tags that were edited away. Spans of other types are left alone.
        for (HashTagSpan span : text.getSpans(0, text.length(), HashTagSpan.class)) {
            text.removeSpan(span);
        }
        Matcher matcher = HASHTAG.matcher(text);
        while (matcher.find()) {
            // With SPAN_EXCLUSIVE_EXCLUSIVE, text typed at either edge of a tag stays outside its
            // span until the next pass recomputes all tags.
            text.setSpan(new HashTagSpan(matcher.group()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class HashTagSpan extends ClickableSpan {
        private final String hashTag;

        HashTagSpan(String hashTag) {
            this.hashTag = hashTag;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (listener != null) {
                listener.onHashTagClicked(hashTag);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The given color replaces the default link color, and the underline a ClickableSpan
            // would draw is turned off.
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
