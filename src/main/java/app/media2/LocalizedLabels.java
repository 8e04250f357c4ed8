package app.media2;

import java.util.TreeMap;

/**
 * Utility for retrieving translated strings stored in a static TreeMap.
 */
public abstract class LocalizedLabels {
    public static TreeMap translations;
    public static String language = "en";

    /**
     * Returns the translated string for the given key.
     * Returns "--" when the key is missing or maps to an empty value.
     */
    public static String lookup(String key) {
        // translations must be assigned before any lookup. A null key throws NullPointerException
        // under natural ordering, and a non-String value throws ClassCastException.
        String value = (String) translations.get(key);
        if (value == null || value.isEmpty()) {
            value = "--";
        }
        return value;
    }
}
