package com.norvenia.photolab.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.norvenia.stickers.utils.UtilsCommon;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The web combo builder: a web page opens the app through a deeplink with a photo, the app builds
 * the combo and reports back to the page's url.
 */
public class WebComboBuilderUtils {

    private static final String TAG = UtilsCommon.getTag(WebComboBuilderUtils.class);

    /** What the deeplink carried. */
    public static class Data implements Parcelable {
        /** The page's callback url. */
        public final String url;
        /** The photo to start with. */
        public final String imageUrl;
        /** The page to open once the combo is shared. */
        public final String payload;
        /** Only effects may be added, no other steps. */
        public final boolean effectsOnly;

        public Data(String url, String imageUrl, String payload, boolean effectsOnly) {
            this.url = url;
            this.imageUrl = imageUrl;
            this.payload = payload;
            this.effectsOnly = effectsOnly;
        }

        protected Data(Parcel in) {
            url = in.readString();
            imageUrl = in.readString();
            payload = in.readString();
            effectsOnly = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(imageUrl);
            dest.writeString(payload);
            dest.writeByte((byte) (effectsOnly ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

    /**
     * A request to the page's url, to run on a background thread: with a result uri it is posted
     * (form field "img_jpg"), without one the page is told that the user left.
     */
    public static Runnable createRequestRunnable(Context context, final String url, final String resultUri) {
        return () -> {
            Response response = null;
            try {
                Request.Builder builder = new Request.Builder().url(url).addHeader("Accept", "application/json");
                if (resultUri != null) {
                    builder.post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("img_jpg", resultUri).build());
                }
                response = OkHttpUtils.getClient().newCall(builder.build()).execute();
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Request to " + url + " failed: " + response.code());
                }
            } catch (Throwable t) {
                Log.w(TAG, "Request to " + url + " failed", t);
            } finally {
                UtilsCommon.closeSilently(response);
            }
        };
    }
}
