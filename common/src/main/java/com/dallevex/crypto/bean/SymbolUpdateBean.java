/*
 * Plain symbol settings: minimums, start and end times, display order and meta text.
 */
package com.dallevex.crypto.bean;

import java.math.BigDecimal;

public class SymbolUpdateBean extends AbstractBean {

    public BigDecimal baseMinimum;

    public BigDecimal quoteMinimum;

    public long startTime;

    public long endTime;

    public int displayOrder;

    public String meta;
}
