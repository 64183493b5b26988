/*
 * Translates a key by looking it up in its own map, falling back to the key itself, then passes
 * the result and the arguments on to the default translator.
 */
package com.dallevex.crypto.ui.web.mvc.i18n;

import java.util.Map;

/**
 * Translates by the loaded map; a key without an entry is shown as it is.
 */
public class MapTranslator implements Translator {

    final String localeName;
    final String displayName;
    final Map<String, String> map;

    public MapTranslator(String localeName, String displayName, Map<String, String> map) {
        this.localeName = localeName;
        this.displayName = displayName;
        this.map = map;
    }

    @Override
    public String translate(String key, Object... args) {
        // With an empty map, translate("%s messages", 3) still reaches the default translator,
        // with the key itself as the text.
        return Translators.DEFAULT.translate(this.map.getOrDefault(key, key), args);
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String getLocaleName() {
        return this.localeName;
    }
}
