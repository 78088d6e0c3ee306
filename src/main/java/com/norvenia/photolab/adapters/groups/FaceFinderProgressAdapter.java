package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import com.norvenia.creepyartist.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Progress row shown under the face grid while the face finder is running.
 */
public class FaceFinderProgressAdapter extends LayoutAdapter {
    public static final String TAG = UtilsCommon.getTag(FaceFinderProgressAdapter.class);

    public FaceFinderProgressAdapter(Context context, boolean visible) {
        super(context, R.layout.photo_chooser_face_finder_progress, null);
        setVisible(visible);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
