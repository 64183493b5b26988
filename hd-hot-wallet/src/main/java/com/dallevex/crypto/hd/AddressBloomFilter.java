/*
 * A Guava Bloom filter of address strings, sized for two million entries at a 0.1% false-positive
 * rate. A false answer means the address was never put; a true answer only means it may have been.
 */
package com.dallevex.crypto.hd;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;

public class AddressBloomFilter {

	final BloomFilter<String> bloomFilter;

	public AddressBloomFilter() {
		this.bloomFilter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 2000000, 0.001);
	}

	public final void put(String address) {
		this.bloomFilter.put(address);
	}

	public final boolean mightContain(String address) {
		return this.bloomFilter.mightContain(address);
	}

}
