/*
 * Keeps a registry of translators keyed by "language" or "language_COUNTRY" and resolves a locale
 * to the most specific registered entry. Lookups fall back to DEFAULT, which echoes keys.
 */
package com.dallevex.crypto.ui.web.mvc.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Translators {

    Map<String, Translator> translates = new HashMap<>();

    public Translators() {
        // Registers DEFAULT under "en", so English lookups find it until add replaces that entry.
        add(Locale.ENGLISH, DEFAULT);
    }

    public void add(Locale locale, Map<String, String> map) {
        // The map's "__name__" entry, or locale.toString() when absent, becomes the second
        // constructor argument.
        Translator t = new MapTranslator(getLocaleName(locale), map.getOrDefault("__name__", locale.toString()), map);
        add(locale, t);
    }

    String getLocaleName(Locale locale) {
        String l = locale.getLanguage();
        String c = locale.getCountry();
        return c.isEmpty() ? l : l + "_" + c;
    }

    void add(Locale locale, Translator t) {
        this.translates.put(getLocaleName(locale), t);
    }

    public Translator getTranslator(Locale locale) {
        String l = locale.getLanguage();
        String c = locale.getCountry();
        Translator t = null;
        // Example: Locale("fr","CA") tries "fr_CA", then "fr", then DEFAULT; a locale without a
        // country skips the first lookup.
        if (!c.isEmpty()) {
            t = this.translates.get(l + "_" + c);
        }
        if (t == null) {
            t = this.translates.get(l);
        }
        if (t == null) {
            t = DEFAULT;
        }
        return t;
    }

    public static final Translator DEFAULT = new Translator() {
        @Override
        public String translate(String text, Object... args) {
            // With no args the key comes back unchanged; otherwise it is the format string, so
            // ("%d items", 3) gives "3 items".
            return args.length == 0 ? text : String.format(text, args);
        }

        @Override
        public String getDisplayName() {
            return "English";
        }

        @Override
        public String getLocaleName() {
            return "en";
        }
    };
}
