package com.norvenia.photolab.models;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A content item shown again further down a list (the same document in two pages of a feed).
 * It wraps the item under its own id, so list ids stay unique.
 */
public class RepeatModel extends TypedContent {

    public static final String TYPE = "repeat";

    public final TypedContent content;

    public RepeatModel(TypedContent content, long id) {
        super(id, TYPE);
        this.content = content;
    }

    /**
     * Wraps every item of contents, from startIndex on, that already appeared in previous or
     * earlier in contents. Repeats get negative ids made from their position, which no loaded
     * item has.
     */
    public static void fillContentList(List<TypedContent> contents, List<TypedContent> previous, int startIndex) {
        Set<String> seen = new HashSet<>();
        if (previous != null) {
            for (TypedContent item : previous) {
                if (item != null) seen.add(key(item));
            }
        }
        for (int i = 0; i < contents.size(); i++) {
            TypedContent item = contents.get(i);
            if (item == null || item instanceof RepeatModel) continue;
            if (!seen.add(key(item)) && i >= startIndex) {
                contents.set(i, new RepeatModel(item, -(i + 1)));
            }
        }
    }

    private static String key(TypedContent item) {
        return item.type + ":" + item.id;
    }
}
