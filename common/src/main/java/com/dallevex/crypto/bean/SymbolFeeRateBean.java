/*
 * Fee rates bound to one symbol string, with validation inherited unchanged.
 */
package com.dallevex.crypto.bean;

public class SymbolFeeRateBean extends AbstractFeeRateBean {

    public String symbol;

}
