/*
 * Translates message keys, with optional format arguments, and reports its locale's names.
 */
package com.dallevex.crypto.ui.web.mvc.i18n;

public interface Translator {

    String translate(String key, Object... args);

    String getDisplayName();

    String getLocaleName();
}
