/*
 * Extends the updatable symbol fields with type, base and quote names, scales and a sequence
 * index.
 */
package com.dallevex.crypto.bean;

public class SymbolCreateBean extends SymbolUpdateBean {

    public String type;

    public String baseName;

    public String quoteName;

    public int baseScale;

    public int quoteScale;

    public int sequenceIndex;
}
