package com.norvenia.photolab.events;

/**
 * The pro version was just bought.
 */
public class ProVersionJustBoughtEvent {
}
