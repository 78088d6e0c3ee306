package com.norvenia.photo.opeapi.retrofit;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;

import java.util.ArrayList;

/**
 * The processing server's answer, both to a queued request (its request id) and to a result poll
 * (still in progress, the result url with its variants and masks, or an error).
 */
public class ProcessQueueResult {
    public static final String STATUS_OK = "OK";
    public static final String STATUS_IN_PROGRESS = "InProgress";
    public static final String STATUS_ERROR = "Error";

    @SerializedName("status")
    public String status;

    @SerializedName("request_id")
    public String requestId;

    @SerializedName("result_url")
    public String resultUrl;

    @SerializedName("error_code")
    public String errorCode;

    @SerializedName("description")
    public String description;

    @SerializedName("variants")
    public ArrayList<ResultVariant> variants;

    @SerializedName("masks")
    public ArrayList<Mask> masks;

    public String getRequestId() {
        return requestId;
    }

    public boolean isInProgress() {
        return STATUS_IN_PROGRESS.equals(status);
    }

    public boolean isError() {
        return STATUS_ERROR.equals(status);
    }

    /**
     * Throws the answer's error, if it is one; a missing answer or request id is an illegal answer.
     */
    public static void throwException(Context context, ProcessQueueResult result) throws IllegalServerAnswer {
        if (result == null) {
            throw new IllegalServerAnswer();
        }
        result.throwIfError(context);
        if (TextUtils.isEmpty(result.requestId)) {
            throw new IllegalServerAnswer();
        }
    }

    public void throwIfError(Context context) {
        if (isError()) {
            throw OpeApiException.create(errorCode, TextUtils.isEmpty(description)
                    ? context.getString(R.string.error_can_not_process_now) : description);
        }
    }
}
