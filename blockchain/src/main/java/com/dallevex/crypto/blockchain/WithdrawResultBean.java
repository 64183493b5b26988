/*
 * Holds the result of sending a withdrawal: a success flag, the transaction id or an error code
 * and message. toString decrypts encryptedToAddress through EncryptService for display.
 */
package com.dallevex.crypto.blockchain;

import com.dallevex.crypto.service.EncryptService;

public class WithdrawResultBean {

    public boolean success;
    public String encryptedToAddress;
    public String tx;
    public String errorCode;
    public String errorMessage;

    @Override
    public String toString() {
        return String.format("{WithdrawResultBean: success=%s, toAddress=%s, tx=%s, errorCode=%s, errorMessage=%s}",
                this.success, EncryptService.decrypt(this.encryptedToAddress), this.tx, this.errorCode,
                this.errorMessage);
    }
}
