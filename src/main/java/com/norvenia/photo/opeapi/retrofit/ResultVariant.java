/*
 * Pairs a template name with a result url; it is parcelled as two strings in that order.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One alternative result offered by the server: the template that made it and its image url.
 */
public class ResultVariant implements Parcelable {
    /**
     * The intent extra key, which is the class's full name.
     */
    public static final String EXTRA = ResultVariant.class.getName();

    @SerializedName("template_name")
    public String templateName;

    @SerializedName("url")
    public String url;

    public ResultVariant(String templateName, String url) {
        this.templateName = templateName;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateName);
        dest.writeString(url);
    }

    public static final Creator<ResultVariant> CREATOR = new Creator<ResultVariant>() {
        @Override
        public ResultVariant createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString gets the template
            // name and the second gets the url, matching the order in writeToParcel.
            return new ResultVariant(in.readString(), in.readString());
        }

        @Override
        public ResultVariant[] newArray(int size) {
            return new ResultVariant[size];
        }
    };
}
