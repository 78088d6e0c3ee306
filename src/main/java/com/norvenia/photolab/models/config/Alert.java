package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A dialog described by the config: localized title, message and button texts, optional button
 * text colors ("#rrggbb") and an optional image. It travels in a parcel as its JSON.
 */
public class Alert implements Parcelable {

    public static final String TAG = Alert.class.getSimpleName();

    @SerializedName("title")
    public LocalizedString title;

    @SerializedName("message")
    public LocalizedString message;

    @SerializedName("button_ok")
    public LocalizedString buttonOk;

    @SerializedName("button_cancel")
    public LocalizedString buttonCancel;

    @SerializedName("button_ok_text_color")
    public String buttonOkTextColor;

    @SerializedName("button_cancel_text_color")
    public String buttonCancelTextColor;

    @SerializedName("image")
    public Preview image;

    /**
     * An alert needs some text to show and an OK button.
     */
    public boolean isValid() {
        return (!isEmpty(title) || !isEmpty(message)) && !isEmpty(buttonOk);
    }

    private static boolean isEmpty(LocalizedString value) {
        if (value == null) {
            return true;
        }
        for (String text : value.values()) {
            if (!TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Helper.getGson().toJson(this));
    }

    public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel source) {
            return Helper.getGson().fromJson(source.readString(), Alert.class);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
