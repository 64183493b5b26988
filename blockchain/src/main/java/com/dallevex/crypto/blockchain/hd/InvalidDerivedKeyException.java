package com.dallevex.crypto.blockchain.hd;

/**
 * When the input key is invalid for derived key.
 * 
 */
public class InvalidDerivedKeyException extends RuntimeException {

    /**
     * This exception is unchecked, so listing it in throws clauses is informational.
     * checkDerivedAddress still wraps it in a RuntimeException.
     */
    public InvalidDerivedKeyException(Throwable cause) {
        super(cause);
    }

    public InvalidDerivedKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidDerivedKeyException(String message) {
        super(message);
    }

}
