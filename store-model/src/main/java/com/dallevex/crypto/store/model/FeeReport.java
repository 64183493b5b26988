/*
 * Persists one fee total per report date and fee currency in fee_reports, with two flags that can
 * change after insert. Date, currency and amount are insert-only.
 */
package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;
import com.dallevex.crypto.util.DateTimeUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * UNI_DATE_CUR lets the database reject a second row for the same reportDate and feeCurrency pair.
 */
@Entity
@Table(name = "fee_reports", uniqueConstraints = {
	@UniqueConstraint(name = "UNI_DATE_CUR", columnNames = { "reportDate", "feeCurrency" })
})
public class FeeReport extends AbstractReadOnlyEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public String reportDate;

    @Column(nullable = false, updatable = false, length = 32)
    public String feeCurrency;

    @Column(nullable = false, updatable = false, precision = 36, scale = 18)
    public BigDecimal feeAmount;

    // collected and divided are the only columns JPA will write on update.
    @Column(nullable = false)
    public boolean collected;

    @Column(nullable = false)
    public boolean divided;

    @Override
    public String toString() {
	// createdAt comes from the parent class and is rendered through DateTimeUtil.
	// BigDecimal.toString may print feeAmount in exponent notation.
	return String.format("{FeeReport: %s %s at %s, collected=%s, divided=%s, created at %s}", feeCurrency, feeAmount,
		reportDate, collected, divided, DateTimeUtil.timestampToDateTimeZoneString(createdAt));
    }
}
