/*
 * Runnable posted from ResultFragment.onResume that shows the tap-to-edit text tip as a toast. It
 * acts only if, when it finally runs, the fragment is still alive, resumed, not processing, and
 * its showTextEditTip flag is still set.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

public class ResultFragment$10 implements Runnable {

    public final ResultFragment fragment;

    public ResultFragment$10(ResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isDead(fragment)) {
            return;
        }
        if (fragment.isResumed() && !fragment.isProcessing()) {
            if (fragment.showTextEditTip) {
                Utils.showToast(fragment.getContext(), R.string.result_tutorial_tap_text_to_edit, ToastType.TIP);
            }
        }
    }
}
