/*
 * Holds on/off switches for order features. Each is read once from a crypto.order.features
 * property that defaults to false. Spring exports them as attributes of a JMX bean, so operators
 * can read or change them while the application runs. After injection, init checks one dependency
 * between the flags and fails bean creation if it is broken. Setters assign the fields directly,
 * and other beans read the current values through the is-methods.
 */
package com.dallevex.crypto.jmx;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource(objectName = "crypto.jmx:name=orderFeaturesConfiguration")
public class OrderFeaturesConfigurationMBean {

    /**
     * Every flag follows this pattern: a missing property yields false, so a feature stays off
     * unless it is configured.
     */
    @Value("${crypto.order.features.enable-mining:false}")
    private boolean enableMining;

    @Value("${crypto.order.features.enable-fill-or-kill:false}")
    private boolean enableFillOrKill;

    @Value("${crypto.order.features.enable-immediate-or-cancel:false}")
    private boolean enableImmediateOrCancel;

    @Value("${crypto.order.features.enable-post-only:false}")
    private boolean enablePostOnly;

    @Value("${crypto.order.features.enable-hidden:false}")
    private boolean enableHidden;

    @Value("${crypto.order.features.enable-stop:false}")
    private boolean enableStop;

    @Value("${crypto.order.features.enable-stop-limit:false}")
    private boolean enableStopLimit;

    @Value("${crypto.order.features.enable-trailing-stop:false}")
    private boolean enableTrailingStop;

    @PostConstruct
    public void init() {

        // Trailing stop depends on stop. enable-stop=false with enable-trailing-stop=true throws
        // here, and the other three combinations pass.
        if (!enableStop && enableTrailingStop) {
            throw new IllegalArgumentException("Cannot enable trailing stop when enableStop = false.");
        }
    }

    @ManagedAttribute
    public boolean isEnableMining() {
        return enableMining;
    }

    public void setEnableMining(boolean enableMining) {
        this.enableMining = enableMining;
    }

    @ManagedAttribute
    public boolean isEnableFillOrKill() {
        return enableFillOrKill;
    }

    @ManagedAttribute
    public void setEnableFillOrKill(boolean enableFillOrKill) {
        this.enableFillOrKill = enableFillOrKill;
    }

    @ManagedAttribute
    public boolean isEnableImmediateOrCancel() {
        return enableImmediateOrCancel;
    }

    @ManagedAttribute
    public void setEnableImmediateOrCancel(boolean enableImmediateOrCancel) {
        this.enableImmediateOrCancel = enableImmediateOrCancel;
    }

    @ManagedAttribute
    public boolean isEnablePostOnly() {
        return enablePostOnly;
    }

    @ManagedAttribute
    public void setEnablePostOnly(boolean enablePostOnly) {
        this.enablePostOnly = enablePostOnly;
    }

    @ManagedAttribute
    public boolean isEnableHidden() {
        return enableHidden;
    }

    @ManagedAttribute
    public void setEnableHidden(boolean enableHidden) {
        this.enableHidden = enableHidden;
    }

    @ManagedAttribute
    public boolean isEnableStop() {
        return enableStop;
    }

    @ManagedAttribute
    public void setEnableStop(boolean enableStop) {
        this.enableStop = enableStop;
    }

    @ManagedAttribute
    public boolean isEnableStopLimit() {
        return enableStopLimit;
    }

    @ManagedAttribute
    public void setEnableStopLimit(boolean enableStopLimit) {
        this.enableStopLimit = enableStopLimit;
    }

    @ManagedAttribute
    public boolean isEnableTrailingStop() {
        return enableTrailingStop;
    }

    @ManagedAttribute
    public void setEnableTrailingStop(boolean enableTrailingStop) {
        this.enableTrailingStop = enableTrailingStop;
    }
}
