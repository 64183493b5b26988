/*
 * Base for Pebble template functions, requiring each subclass to supply its name.
 */
package com.dallevex.crypto.view.function;

import com.mitchellbosecke.pebble.extension.Function;

import java.util.List;

public abstract class AbstractFunction implements Function {

	public abstract String getName();

	@Override
	public List<String> getArgumentNames() {
		// Null means the function declares no named arguments.
		return null;
	}

}
