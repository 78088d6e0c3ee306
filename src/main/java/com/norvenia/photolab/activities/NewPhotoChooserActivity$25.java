/*
 * Clears the activity's reference to the star tutorial popup when that popup is dismissed, unless
 * the activity is already destroyed, so the field no longer holds the dismissed window.
 */
package com.norvenia.photolab.activities;

import android.widget.PopupWindow;

import com.norvenia.stickers.utils.UtilsCommon;

public class NewPhotoChooserActivity$25 implements PopupWindow.OnDismissListener {
        public final NewPhotoChooserActivity outer$;

        public NewPhotoChooserActivity$25(NewPhotoChooserActivity activity) {
            outer$ = activity;
        }

        @Override
        public void onDismiss() {
            if (UtilsCommon.isDestroyed(outer$)) return;
            outer$.mStarTutorialPopup = null;
        }
    }
