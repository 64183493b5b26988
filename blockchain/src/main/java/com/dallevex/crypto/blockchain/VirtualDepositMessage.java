/*
 * Carries one deposit notice for a currency: a deposit or cancel action, with the destination
 * address stored only in encrypted form. getToAddress decrypts that address through
 * EncryptService, using bipIndex as the reference id. It is marked JsonIgnore, so the plain
 * address is left out of JSON output.
 */
package com.dallevex.crypto.blockchain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.service.EncryptService;

import java.math.BigDecimal;

public class VirtualDepositMessage {

    public enum DepositAction {
        DEPOSIT, CANCEL;
    }

    public DepositAction action;
    public String currency;
    // should audit or not:
    public boolean shouldAudit;
    // encrypted to address:
    public String encryptedToAddress;
    // unique id for message:
    public String uniqueId;
    // deposit amount:
    public BigDecimal amount;
    // confirms:
    public int confirms;
    // bip index:
    public int bipIndex;

    @JsonIgnore
    public String getToAddress() {
        return EncryptService.decryptWithRefId(this.bipIndex, this.encryptedToAddress);
    }

    @Override
    public String toString() {
        // This calls getToAddress, so every log of a message decrypts the address again.
        return String.format("{VirtualDepositMessage: action=%s, %s=%s, shouldAudit=%s, confirms=%s, bipIndex=%s, toAddress=%s, uniqueId=%s}",
                action, currency, amount, shouldAudit, confirms, bipIndex, getToAddress(), uniqueId);
    }

}
