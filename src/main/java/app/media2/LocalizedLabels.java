package app.media2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zallenor.im.R;

import java.util.Locale;
import java.util.TreeMap;

/**
 * Utility for retrieving translated strings stored in a static TreeMap.
 */
public abstract class LocalizedLabels {
    public static TreeMap translations;
    public static String language = "en";

    /**
     * Fills the table for a language code (the editor's "edit_language"; null keeps the current one)
     * from the string resources: the keys in editor_label_keys, their texts in editor_labels.
     */
    public static void load(Context context, String languageCode) {
        if (languageCode != null) {
            language = languageCode;
        }
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language.replace('_', '-')));
        String[] keys = resources.getStringArray(R.array.editor_label_keys);
        String[] labels = context.createConfigurationContext(configuration).getResources().getStringArray(R.array.editor_labels);
        TreeMap table = new TreeMap();
        for (int i = 0; i < keys.length; i++) {
            table.put(keys[i], labels[i]);
        }
        translations = table;
    }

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
