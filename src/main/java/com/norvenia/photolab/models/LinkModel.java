package com.norvenia.photolab.models;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A clickable link from the config (feed item, top banner, alert button). A link this app can
 * open (one of its deeplinks) stays in the app; any other opens in the app that handles it.
 */
public class LinkModel extends TypedContent implements Parcelable {

    public static final String TYPE = "link";
    public static final String TAG = UtilsCommon.getTag(LinkModel.class);

    @SerializedName("url")
    public final String url;

    // for Gson
    private LinkModel() {
        this(0L, null);
    }

    public LinkModel(long id, String url) {
        super(id, TYPE);
        this.url = url;
    }

    public void onClick(BaseActivity activity, Fragment fragment) {
        onClick(activity, fragment, false);
    }

    /**
     * external forces the link out of the app, e.g. for an alert that sends the user elsewhere.
     */
    public void onClick(BaseActivity activity, Fragment fragment, boolean external) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!external) {
            intent.setPackage(activity.getPackageName());
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                intent.setPackage(null);
            }
        }
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivity(intent);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + url, e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
    }

    public static final Creator<LinkModel> CREATOR = new Creator<LinkModel>() {
        @Override
        public LinkModel createFromParcel(Parcel in) {
            return new LinkModel(in.readLong(), in.readString());
        }

        @Override
        public LinkModel[] newArray(int size) {
            return new LinkModel[size];
        }
    };
}
