package com.dallevex.crypto.enums;

/**
 * Kind of tradable symbol: spot, future or option.
 */
public enum SymbolType {
    /**
     * A spot symbol.
     */
    SPOT,

    /**
     * A future symbol.
     */
    FUTURE,

    /**
     * An option symbol.
     */
    OPTION
}
