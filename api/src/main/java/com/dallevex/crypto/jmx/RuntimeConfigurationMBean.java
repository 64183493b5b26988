/*
 * Keeps runtime switches for orders, withdrawals and deposits, all on at start, plus a set of
 * blocked symbols, and exposes them as JMX attributes. Nothing is loaded from configuration, so
 * the values live in memory and reset on restart.
 */
package com.dallevex.crypto.jmx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource(objectName = "crypto.jmx:name=runtimeConfiguration")
public class RuntimeConfigurationMBean {

    private boolean globalOrderEnabled = true;

    private boolean globalWithdrawEnabled = true;

    private boolean globalDepositEnabled = true;

    private Set<String> disabledSymbols = new HashSet<>();

    @ManagedAttribute
    public boolean isGlobalOrderEnabled() {
        return globalOrderEnabled;
    }

    @ManagedAttribute
    public void setGlobalOrderEnabled(boolean globalOrderEnabled) {
        this.globalOrderEnabled = globalOrderEnabled;
    }

    @ManagedAttribute
    public boolean isGlobalWithdrawEnabled() {
        return globalWithdrawEnabled;
    }

    @ManagedAttribute
    public void setGlobalWithdrawEnabled(boolean globalWithdrawEnabled) {
        this.globalWithdrawEnabled = globalWithdrawEnabled;
    }

    @ManagedAttribute
    public boolean isGlobalDepositEnabled() {
        return globalDepositEnabled;
    }

    @ManagedAttribute
    public void setGlobalDepositEnabled(boolean globalDepositEnabled) {
        this.globalDepositEnabled = globalDepositEnabled;
    }

    @ManagedAttribute
    public String[] getDisabledSymbols() {
        // Reads the field once, so size and toArray work on the same set even if
        // setDisabledSymbols swaps in a new one meanwhile.
        Set<String> ref = this.disabledSymbols;
        return ref.toArray(new String[ref.size()]);
    }

    @ManagedAttribute
    public void setDisabledSymbols(String[] disabledSymbols) {
        // Replaces the whole set rather than adding to it, and duplicate entries in the array
        // collapse into one.
        this.disabledSymbols = new HashSet<>(Arrays.asList(disabledSymbols));
    }

    /**
     * Exact, case-sensitive match against whichever set is current.
     */
    public boolean isDisabledSymbol(String symbol) {
        return this.disabledSymbols.contains(symbol);
    }
}
