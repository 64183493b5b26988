/*
 * Points the shared JSON-RPC client at the ETC node endpoint, which defaults to localhost port
 * 8545. It passes null for username and password, so no credentials are set.
 */
package com.dallevex.crypto.hd.ethereum.etc;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.etc.enabled", havingValue = "true")
public class EtcRpcClient extends RpcClient {
    public EtcRpcClient(@Value("${crypto.wallet.etc.endpoint:http://localhost:8545}") String endpoint) {
        super(endpoint, null, null);
    }
}
