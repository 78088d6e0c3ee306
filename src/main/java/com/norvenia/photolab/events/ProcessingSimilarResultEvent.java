/*
 * Delivers the images found similar to the user's photo to the session that searched. It holds the
 * found contents, an image source string and the crop-and-rotate settings of the photos the search
 * used.
 */
package com.norvenia.photolab.events;

import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TypedContent;

import java.util.List;

/**
 * The images found similar to the user's photo.
 */
public class ProcessingSimilarResultEvent extends BaseEvent {
    public final List<TypedContent> contents;
    public final String imageSource;
    public final CropNRotateModel[] cropNRotates;

    public ProcessingSimilarResultEvent(double sessionId, List<TypedContent> contents,
                                        String imageSource, CropNRotateModel[] cropNRotates) {
        super(sessionId);
        this.contents = contents;
        this.imageSource = imageSource;
        this.cropNRotates = cropNRotates;
    }
}
