/*
 * Base for MVC controllers, giving each subclass a logger named after its concrete class plus
 * Spring-injected SymbolLoader and RestClient fields.
 */
package com.dallevex.crypto.ui.web.mvc.support;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.symbol.SymbolLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractController {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected SymbolLoader symbolLoader;

    @Autowired
    protected RestClient restClient;

}
