/*
 * Holds a Jackson TypeReference so that JSON maps from names to withdraw-request lists keep their
 * full generic type.
 */
package com.dallevex.crypto.hd;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.blockchain.WithdrawRequestBean;

import java.util.List;
import java.util.Map;

public class TypeReferences {

	public static final TypeReference<Map<String, List<WithdrawRequestBean>>> TYPE_WITHDRAWS = new TypeReference<>() {
	};
}
