package com.dallevex.crypto;

/**
 * Shared constant: fee values carry a scale of at most six.
 */
public interface DecimalConstants {

	/**
	 * Max fee scale.
	 */
	public static final int MAX_FEE_SCALE = 6;
}
