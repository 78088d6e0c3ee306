package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the app store page for a sticker pack; implemented by the application.
 */
public interface StickerMarket {

    Intent getMarketIntent(Context context, String sticker);
}
