/*
 * Builds a lookup from currency code to address generator once Spring has injected every
 * AbstractAddressGenerator bean. init runs after injection and replaces the empty map, so a lookup
 * made before then finds nothing and throws.
 */
package com.dallevex.crypto.blockchain.hd.address;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddressGenerators {

	@Autowired
	List<AbstractAddressGenerator> addressGeneratorList;

	Map<String, AbstractAddressGenerator> addressGenerators = Collections.emptyMap();

	@PostConstruct
	public void init() {
		this.addressGenerators = initAddressGenerators();
	}

	Map<String, AbstractAddressGenerator> initAddressGenerators() {
		Map<String, AbstractAddressGenerator> map = new HashMap<String, AbstractAddressGenerator>();
		for (AbstractAddressGenerator addrGen : this.addressGeneratorList) {
			// If two generators return the same code, only the one later in the list is kept.
			map.put(addrGen.getCurrency(), addrGen);
		}
		return Collections.unmodifiableMap(map);
	}

	public AbstractAddressGenerator getAddressGenerator(String currency) {
		AbstractAddressGenerator addrGen = this.addressGenerators.get(currency);
		if (addrGen == null) {
			throw new IllegalArgumentException("No address generator for currency: " + currency);
		}
		return addrGen;
	}
}
