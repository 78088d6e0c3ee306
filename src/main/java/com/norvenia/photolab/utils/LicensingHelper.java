package com.norvenia.photolab.utils;

/**
 * Type of the licence helper field of the photo chooser. No licence check is made here, and none
 * is passed or keyed: the field stays null.
 */
public class LicensingHelper {
}
