/*
 * Holds a method's name and parameters and renders them as an XML fragment with the name and
 * values escaped.
 */
package com.norvenia.photo.opeapi.methods;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One method of a processing request's method chain: a name and its parameters, written into
 * the request XML as {@code <name>..</name><params><key>value</key>...</params>}.
 */
public abstract class BaseMethod {
    public final String name;
    /**
     * Insertion order is kept, so params appear in the XML in the order they were first put;
     * putting a key again replaces its value but keeps its first position.
     */
    public final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public BaseMethod(String name) {
        this.name = name;
    }

    /**
     * Null values are skipped; other values are stored through String.valueOf, so 1 becomes "1".
     */
    public final void putParam(String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<name>").append(escape(name)).append("</name>\n");
        sb.append("<params>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append('<').append(entry.getKey()).append('>')
                    .append(escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        sb.append("</params>\n");
        return sb.toString();
    }

    /**
     * Ampersands are replaced first, so the entities added afterwards are not escaped a second
     * time; for example, a<b becomes a&lt;b.
     */
    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
