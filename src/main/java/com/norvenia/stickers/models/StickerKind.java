package com.norvenia.stickers.models;

/**
 * Kind of a sticker drawable placed on a collage.
 */
public enum StickerKind {
    Watermark,
    Image,
    Text
}
