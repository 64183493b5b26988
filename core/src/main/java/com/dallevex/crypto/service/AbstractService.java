/*
 * Common base for services: each subclass gets a logger named for its runtime class plus an
 * injected SymbolLoader.
 */
package com.dallevex.crypto.service;

import com.dallevex.crypto.symbol.SymbolLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractService {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected SymbolLoader symbolLoader;
}
