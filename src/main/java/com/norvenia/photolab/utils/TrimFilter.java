package com.norvenia.photolab.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps text from starting with whitespace: whitespace typed or pasted at the start is dropped.
 */
public class TrimFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (dstart > 0) {
            return null;
        }
        int i = start;
        while (i < end && Character.isWhitespace(source.charAt(i))) {
            i++;
        }
        // keep the edit as it is unless leading whitespace has to go
        return i == start ? null : source.subSequence(i, end);
    }
}
