package com.norvenia.photolab.utils.autocomplete;

/**
 * Finds the query under the caret: a word that starts with the trigger char, e.g. "#sum" in
 * "summer #sum|". With needSpaceBefore the trigger must start the text or follow a space.
 */
public class CharPolicy {
    public final char trigger;
    public final boolean needSpaceBefore;

    public CharPolicy(char trigger, boolean needSpaceBefore) {
        this.trigger = trigger;
        this.needSpaceBefore = needSpaceBefore;
    }

    /**
     * {start, end} of the query ending at the caret, the trigger included, or null when the caret
     * is not in one.
     */
    public int[] findQuery(CharSequence text, int caret) {
        if (text == null || caret <= 0 || caret > text.length()) return null;
        // a query ends at the caret, so the word must not go on after it
        if (caret < text.length() && isWordChar(text.charAt(caret))) return null;
        int start = caret;
        while (start > 0 && isWordChar(text.charAt(start - 1))) {
            start--;
        }
        if (start == 0 || text.charAt(start - 1) != trigger) return null;
        start--;
        if (needSpaceBefore && start > 0 && !Character.isWhitespace(text.charAt(start - 1))) return null;
        return new int[]{start, caret};
    }

    public static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
