package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A mask of a result that the user can edit on the result screen (the body masks). The masks a
 * step got from the server are kept in its output options (see Mask).
 */
public class EditableMask implements Parcelable {

    public static final String EXTRA = EditableMask.class.getName();
    public static final String BODY_MASK_PREFIX = "body";
    // masks are kept between steps only for templates of this version or newer
    public static final int MIN_TEMPLATE_VERSION = 4;

    public final String name;
    public final Uri uri;

    public EditableMask(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public static boolean checkVersion(int templateVersion) {
        return templateVersion >= MIN_TEMPLATE_VERSION;
    }

    /**
     * The masks (name to url) of the last step of the result, or of all its steps merged when
     * allSteps is set (later steps win).
     */
    public static HashMap<String, String> getAltMasks(ProcessingResultEvent event, boolean allSteps) {
        HashMap<String, String> masks = new HashMap<>();
        if (event == null || event.steps.isEmpty()) {
            return masks;
        }
        int from = allSteps ? 0 : event.steps.size() - 1;
        for (int i = from; i < event.steps.size(); i++) {
            masks.putAll(Mask.getFromOutOptions(event.steps.get(i).outOptions));
        }
        return masks;
    }

    public static ArrayList<EditableMask> getBodyMasks(ProcessingResultEvent event) {
        ArrayList<EditableMask> masks = new ArrayList<>();
        for (Map.Entry<String, String> entry : getAltMasks(event, false).entrySet()) {
            if (entry.getKey().startsWith(BODY_MASK_PREFIX)) {
                masks.add(new EditableMask(entry.getKey(), Utils.parseUri(entry.getValue())));
            }
        }
        return masks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(Utils.uriToString(uri));
    }

    public static final Creator<EditableMask> CREATOR = new Creator<EditableMask>() {
        @Override
        public EditableMask createFromParcel(Parcel in) {
            return new EditableMask(in.readString(), Utils.parseUri(in.readString()));
        }

        @Override
        public EditableMask[] newArray(int size) {
            return new EditableMask[size];
        }
    };
}
