/*
 * Hands the configured endpoint, username and password to RpcClient, falling back to a local
 * endpoint and built-in credentials when the properties are unset; it is registered as bean
 * ltcRpcClient only when crypto.wallet.ltc.enabled is "true".
 */
package com.dallevex.crypto.hd.bitcoin.ltc;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component("ltcRpcClient")
@ConditionalOnProperty(value = "crypto.wallet.ltc.enabled", havingValue = "true")
public class LtcRpcClient extends RpcClient {

    public LtcRpcClient(@Value("${crypto.wallet.ltc.endpoint:http://localhost:9332}") String endpoint,
            @Value("${crypto.wallet.ltc.username:bitcoin}") String username,
            @Value("${crypto.wallet.ltc.password:bitcoin}") String password) {
        super(endpoint, username, password);
    }
}
