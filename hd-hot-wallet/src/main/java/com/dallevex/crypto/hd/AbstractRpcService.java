/*
 * Declares the node RPC calls that each coin subclass implements, and gives each subclass a logger
 * named after itself.
 */
package com.dallevex.crypto.hd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRpcService {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	public abstract long rpcGetBestBlockHeight();

	public abstract String rpcGetBlockHash(long height);

	public abstract String rpcBroadcastTx(String currency, String rawTx);

	public abstract BlockData rpcGetBlock(String hash);
}
