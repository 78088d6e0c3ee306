/*
 * Wraps the outcome of a constructor step as either a result event or an error event, so one
 * Parcelable can carry both cases. The public constructors set one of the two and leave the other
 * null; the private constructor is used when reading from a parcel.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;

/**
 * The outcome of one constructor step: either its result or its error.
 */
public class ConstructorProcessingEventContainer implements Parcelable {

    public final ProcessingResultEvent resultEvent;
    public final ConstructorProcessingErrorEvent errorEvent;

    public ConstructorProcessingEventContainer(ProcessingResultEvent resultEvent) {
        this(resultEvent, null);
    }

    public ConstructorProcessingEventContainer(ConstructorProcessingErrorEvent errorEvent) {
        this(null, errorEvent);
    }

    private ConstructorProcessingEventContainer(ProcessingResultEvent resultEvent, ConstructorProcessingErrorEvent errorEvent) {
        this.resultEvent = resultEvent;
        this.errorEvent = errorEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also accepts null, so the missing event is written as a null entry that
        // reads back as null.
        dest.writeParcelable(resultEvent, flags);
        dest.writeParcelable(errorEvent, flags);
    }

    public static final ClassLoaderCreator<ConstructorProcessingEventContainer> CREATOR = new ClassLoaderCreator<ConstructorProcessingEventContainer>() {
        @Override
        public ConstructorProcessingEventContainer createFromParcel(Parcel source, ClassLoader loader) {
            // Without a loader the event classes could not be resolved, so this class's own loader
            // is used.
            if (loader == null) {
                loader = ConstructorProcessingEventContainer.class.getClassLoader();
            }
            // Read in the same order as writeToParcel: the result first, then the error.
            ProcessingResultEvent result = source.readParcelable(loader);
            ConstructorProcessingErrorEvent error = source.readParcelable(loader);
            return new ConstructorProcessingEventContainer(result, error);
        }

        @Override
        public ConstructorProcessingEventContainer createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorProcessingEventContainer[] newArray(int size) {
            return new ConstructorProcessingEventContainer[size];
        }
    };
}
