/*
 * A Runnable that switches the chooser into camera mode, and does nothing if the activity has been
 * destroyed by the time it runs.
 */
package com.norvenia.photolab.activities;

import com.norvenia.stickers.utils.UtilsCommon;

public class NewPhotoChooserActivity$16 implements Runnable {
        public final NewPhotoChooserActivity outer$;

        public NewPhotoChooserActivity$16(NewPhotoChooserActivity activity) {
            outer$ = activity;
        }

        @Override
        public void run() {
            if (UtilsCommon.isDestroyed(outer$)) return;

            outer$.setCameraMode(true);
        }
    }
