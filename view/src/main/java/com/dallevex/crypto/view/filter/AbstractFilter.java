/*
 * Base for Pebble template filters, requiring each subclass to supply its name.
 */
package com.dallevex.crypto.view.filter;

import com.mitchellbosecke.pebble.extension.Filter;

import java.util.List;

public abstract class AbstractFilter implements Filter {

	public abstract String getName();

	@Override
	public List<String> getArgumentNames() {
		// Null means the filter declares no named arguments.
		return null;
	}

}
