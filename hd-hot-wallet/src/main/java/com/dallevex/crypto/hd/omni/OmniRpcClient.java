/*
 * Configures the JSON-RPC client for the Omni node with an endpoint, username and password. The
 * defaults are localhost:8338 with bitcoin/bitcoin, and it is enabled by the crypto.wallet.usdt
 * properties.
 */
package com.dallevex.crypto.hd.omni;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name usdtRpcClient. OmniRpcService still injects it by its type.
 */
@Component("usdtRpcClient")
@ConditionalOnProperty(name = "crypto.wallet.usdt.enabled", havingValue = "true")
public class OmniRpcClient extends RpcClient {

    public OmniRpcClient(@Value("${crypto.wallet.usdt.endpoint:http://localhost:8338}") String endpoint,
            @Value("${crypto.wallet.usdt.username:bitcoin}") String username,
            @Value("${crypto.wallet.usdt.password:bitcoin}") String password) {
        super(endpoint, username, password);
    }

}
