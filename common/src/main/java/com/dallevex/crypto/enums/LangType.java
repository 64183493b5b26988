/*
 * Interface languages, each with a display order and its own name written in that language.
 * supported returns them sorted by that order.
 */
package com.dallevex.crypto.enums;

import java.util.Arrays;

public enum LangType {

    en(1, "English"),

    zh_CN(2, "简体中文"),

    zh_TW(3, "繁體中文"),

    ja(4, "日本語"),

    ko(5, "한국어");

    public final int order;

    public final String language;

    LangType(int order, String language) {
        this.order = order;
        this.language = language;
    }

    /**
     * Built once at class load. Sorting the copy from values leaves the declaration order
     * untouched, and every caller receives this same array.
     */
    private static final LangType[] sorted = sortedLangTypes();

    public static LangType[] supported() {
        return sorted;
    }

    private static LangType[] sortedLangTypes() {
        LangType[] types = LangType.values();
        Arrays.sort(types, (c1, c2) -> Integer.compare(c1.order, c2.order));
        return types;
    }

}
