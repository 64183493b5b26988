/*
 * Base for management services that injects the shared REST client and three WarpDb handles:
 * manageDb by type, and exchangeDb and uiDb picked by the EX_WARP_DB and UI_WARP_DB qualifiers.
 */
package com.dallevex.crypto.manage.service.support;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.symbol.SymbolLoader;
import com.dallevex.warpdb.WarpDb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractManageService {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	protected RestClient restClient;

	@Autowired
	protected WarpDb manageDb;

	@Autowired
	@Qualifier("EX_WARP_DB")
	protected WarpDb exchangeDb;

	@Autowired
	@Qualifier("UI_WARP_DB")
	protected WarpDb uiDb;

	/**
	 * Package-private, so only subclasses in this package can read it.
	 */
	@Autowired
	SymbolLoader symbolLoader;

}
