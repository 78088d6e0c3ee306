/*
 * Event carrying a processing stage, an optional progress/total count and the wall-clock time of
 * its creation; it is Parcelable. getProgressText turns the stage into display text and appends
 * the count only during PROCESSING.
 */
package com.norvenia.photolab.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.ProcessingProgressState;

public class ProcessingProgressEvent extends BaseEvent implements Parcelable {

    /**
     * The loader-aware variant passes the caller's class loader on to readParcelable for the
     * state; the plain createFromParcel passes null.
     */
    public static final ClassLoaderCreator<ProcessingProgressEvent> CREATOR = new ClassLoaderCreator<ProcessingProgressEvent>() {
        @Override
        public ProcessingProgressEvent createFromParcel(Parcel parcel) {
            return new ProcessingProgressEvent(parcel, null);
        }

        @Override
        public ProcessingProgressEvent[] newArray(int size) {
            return new ProcessingProgressEvent[size];
        }

        @Override
        public ProcessingProgressEvent createFromParcel(Parcel parcel, ClassLoader loader) {
            return new ProcessingProgressEvent(parcel, loader);
        }
    };

    public final ProcessingProgressState state;
    public final int progress;
    public final int total;
    public final long timestamp;

    public ProcessingProgressEvent(double eventTime, ProcessingProgressState state) {
        // No count is known here, so progress and total are both 0, which getProgressText treats
        // as having no count.
        this(eventTime, state, 0, 0);
    }

    public String getProgressText(Context context) {
        switch (state) {
            case PREPARING:
            case UPLOADING:
                return context.getString(R.string.webview_preparing);
            case DOWNLOADING:
                return context.getString(R.string.webview_downloading);
            case PROCESSING:
                String str = context.getString(R.string.progress_unknown);
                // The count is shown only when it is meaningful. For example, progress 2 of total
                // 5 replaces the ellipsis character in the string with " 2/5". A total of 0 or 1,
                // or a progress of 0, leaves the plain text.
                if (total > 1 && progress > 0 && progress <= total) {
                    str = str.replace("\u2026", " " + progress + "/" + total);
                }
                return str;
            case DONE:
                return context.getString(R.string.webview_result);
        }
        return context.getString(R.string.progress_unknown);
    }

    public ProcessingProgressEvent(double eventTime, ProcessingProgressState state, int progress, int total) {
        super(eventTime);
        this.timestamp = System.currentTimeMillis();
        this.state = state;

        // Swapping keeps progress <= total; for example, (7, 3) is stored as progress 3, total 7.
        if (progress <= total) {
            this.progress = progress;
            this.total = total;
        } else {
            //inverse value
            this.progress = total;
            this.total = progress;
        }
    }

    private ProcessingProgressEvent(Parcel parcel, ClassLoader loader) {
        // Reads fields in exactly the order writeToParcel writes them: session value, state,
        // progress, total, timestamp. Changing one side without the other misreads every later
        // field.
        super(parcel.readDouble());
        this.state = parcel.readParcelable(loader);
        this.progress = parcel.readInt();
        this.total = parcel.readInt();
        this.timestamp = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.sessionId);
        dest.writeParcelable(this.state, flags);
        dest.writeInt(this.progress);
        dest.writeInt(this.total);
        dest.writeLong(this.timestamp);
    }
}
