package com.dallevex.crypto.blockchain;

import java.math.BigDecimal;

/**
 * An internal withdraw request.
 */
public class WithdrawRequestBean {

	// withdraw id:
	public long id;

	// currency:
	public String currency;

	// to address:
	public String encryptedToAddress;

	// amount to send:
	public BigDecimal amount;

	// fee to send:
	public BigDecimal withdrawFee;

	// createdAt:
	public long createdAt;
}
