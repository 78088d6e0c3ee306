package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One tab of a postprocessing list. Its effect counts may differ per mode (the number of source
 * photos); props is used when the mode has no entry of its own.
 */
public class PostprocessingTab {

    @SerializedName("legacy_id")
    public String legacyId;

    @SerializedName("title")
    public LocalizedString title;

    @SerializedName("props")
    public EffectListProps props;

    @SerializedName("mode_props")
    public Map<String, EffectListProps> modeProps;

    /**
     * Never null: a missing tab or missing props give EffectListProps.EMPTY.
     */
    public static EffectListProps getEffectListProps(PostprocessingTab tab, int mode) {
        if (tab == null) {
            return EffectListProps.EMPTY;
        }
        if (tab.modeProps != null) {
            EffectListProps props = tab.modeProps.get(String.valueOf(mode));
            if (props != null) {
                return props;
            }
        }
        return tab.props != null ? tab.props : EffectListProps.EMPTY;
    }
}
