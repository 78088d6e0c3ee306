package com.norvenia.photolab.models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Bit flags of a template, as stored with it: whether its result already carries a watermark,
 * whether its video result has sound, and whether it shows the nations warning before processing.
 * In JSON the flags are the plain number.
 */
@JsonAdapter(value = TemplateFlags.Adapter.class, nullSafe = false)
public class TemplateFlags {

    public static final int FLAG_EMBEDDED_WATERMARK = 1;
    public static final int FLAG_HAS_SOUND = 1 << 1;
    public static final int FLAG_NATIONS_WARNING = 1 << 2;

    public static final TemplateFlags EMPTY_FLAGS = new TemplateFlags(0);

    public final int bits;
    public final boolean embeddedWatermark;
    public final boolean hasSound;
    public final boolean nationsWarning;

    public TemplateFlags(int bits) {
        this.bits = bits;
        this.embeddedWatermark = (bits & FLAG_EMBEDDED_WATERMARK) != 0;
        this.hasSound = (bits & FLAG_HAS_SOUND) != 0;
        this.nationsWarning = (bits & FLAG_NATIONS_WARNING) != 0;
    }

    public static class Adapter extends TypeAdapter<TemplateFlags> {
        @Override
        public void write(JsonWriter out, TemplateFlags value) throws IOException {
            out.value(value == null ? 0 : value.bits);
        }

        @Override
        public TemplateFlags read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return EMPTY_FLAGS;
            }
            return new TemplateFlags(in.nextInt());
        }
    }
}
