/*
 * Connects to the BCH node's JSON-RPC endpoint, taking endpoint, username and password from
 * crypto.wallet.bch properties. The defaults point to a local node on port 8332, the same default
 * the BTC client uses.
 */
package com.dallevex.crypto.hd.bitcoin.bch;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.bch.enabled", havingValue = "true")
public class BchRpcClient extends RpcClient {

    public BchRpcClient(
            @Value("${crypto.wallet.bch.endpoint:http://localhost:8332}") String endpoint,
            @Value("${crypto.wallet.bch.username:bitcoin}") String username,
            @Value("${crypto.wallet.bch.password:bitcoin}") String password) {
        super(endpoint, username, password);
    }
}
