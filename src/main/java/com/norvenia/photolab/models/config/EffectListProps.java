package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

/**
 * Effect counts of one postprocessing tab, split by what the source photo needs: effects that work
 * without a face, and effects that need a face found by the V3 or the V4 detector.
 */
public class EffectListProps {

    public static final EffectListProps EMPTY = new EffectListProps();

    @SerializedName("no_faces_count")
    public int noFacesCount;

    @SerializedName("v3_faces_count")
    public int v3FacesCount;

    @SerializedName("v4_faces_count")
    public int v4FacesCount;

    @SerializedName("new_no_faces_count")
    public int newNoFacesCount;

    @SerializedName("new_v3_faces_count")
    public int newV3FacesCount;

    @SerializedName("new_v4_faces_count")
    public int newV4FacesCount;

    @SerializedName("pro_only")
    public boolean proOnly;

    /**
     * Effects usable for a source with the given face flags: bit 1 for a V4 face, bit 2 for a V3
     * face. The no-face effects always count.
     */
    public int getCount(int faceFlags) {
        int count = noFacesCount;
        if ((faceFlags & 2) != 0) {
            count += v3FacesCount;
        }
        if ((faceFlags & 1) != 0) {
            count += v4FacesCount;
        }
        return count;
    }
}
