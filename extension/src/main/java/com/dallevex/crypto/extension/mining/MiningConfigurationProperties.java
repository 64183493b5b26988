package com.dallevex.crypto.extension.mining;

import java.math.BigDecimal;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under crypto.setting.mining: the currency mined, the total of the pool and
 * the percent of the fee (as a value of the mined currency) that is given as reward.
 */
@Component
@ConfigurationProperties("crypto.setting.mining")
public class MiningConfigurationProperties {

    private boolean enabled;
    private String currency;
    private BigDecimal total;
    private BigDecimal percent;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }

}
