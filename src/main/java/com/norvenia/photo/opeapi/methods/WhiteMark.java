package com.norvenia.photo.opeapi.methods;

/**
 * Puts the given watermark text on the result.
 */
public class WhiteMark extends BaseMethod {
    public WhiteMark(String watermark) {
        super("white_mark");
        putParam("text", watermark);
    }
}
