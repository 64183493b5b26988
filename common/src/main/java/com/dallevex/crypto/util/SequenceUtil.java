package com.dallevex.crypto.util;

/**
 * Holds a single shared constant, SEQUENCE_SLOTS.
 */
public class SequenceUtil {

	/**
	 * Let's usually use 32 slots.
	 */
	public static final int SEQUENCE_SLOTS = 32;

}
