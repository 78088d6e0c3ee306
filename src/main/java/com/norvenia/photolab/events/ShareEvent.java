/*
 * Event describing one share action: image and content uris, the intent, the chosen share item and
 * whether the image is editable, all fixed at construction.
 */
package com.norvenia.photolab.events;

import android.content.Intent;
import android.net.Uri;

import com.norvenia.photolab.models.AppShareItem;

public class ShareEvent extends BaseEvent {
    public final boolean editable;
    public final Uri imageUri;
    public final Uri contentUri;
    public final Intent intent;
    public final AppShareItem shareItem;

    public ShareEvent(double eventTime, boolean editable, Uri imageUri, Uri contentUri, Intent intent, AppShareItem shareItem) {
        super(eventTime);
        this.editable = editable;
        this.imageUri = imageUri;
        this.intent = intent;
        this.shareItem = shareItem;
        this.contentUri = contentUri;
    }
}
