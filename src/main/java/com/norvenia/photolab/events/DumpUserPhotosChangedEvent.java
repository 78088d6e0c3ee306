package com.norvenia.photolab.events;

/**
 * The setting that allows removing the user's photos changed.
 */
public class DumpUserPhotosChangedEvent {
}
