/*
 * Connects to the BTC node's JSON-RPC endpoint using crypto.wallet.btc properties, defaulting to a
 * local node on port 8332.
 */
package com.dallevex.crypto.hd.bitcoin.btc;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, while the BCH client keeps the default one.
 */
@Component("btcRpcClient")
@ConditionalOnProperty(name = "crypto.wallet.btc.enabled", havingValue = "true")
public class BtcRpcClient extends RpcClient {

    public BtcRpcClient(
            @Value("${crypto.wallet.btc.endpoint:http://localhost:8332}") String endpoint,
            @Value("${crypto.wallet.btc.username:bitcoin}") String username,
            @Value("${crypto.wallet.btc.password:bitcoin}") String password) {
        super(endpoint, username, password);
    }
}
